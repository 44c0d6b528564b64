/*
 * Holds the screen state of one conversation and keeps it in step with the server through app.api.
 * sync() fetches messages after lastMessageId under a mutex and merges them by uuid into
 * ChatState. send() adds an optimistic SENDING bubble, and deliver() later swaps it for the server
 * copy or marks it FAILED so retry() can resend it. Reactions, taking the chat, status changes and
 * contact edits either update the state optimistically or after the call, and report failures
 * through the notice field. Refresh broadcasts from the app trigger sync() when they name this
 * conversation or are null.
 */
package io.cytabex.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cytabex.app.CytaBexApp
import io.cytabex.app.data.ChatMessage
import io.cytabex.app.data.ConversationSummary
import io.cytabex.app.data.MessageBatch
import io.cytabex.app.data.PendingFile
import io.cytabex.app.data.Reaction
import io.cytabex.app.data.SendState
import io.cytabex.app.ui.common.userMessage
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Messages not yet SENT sort after sent ones, because false orders before true. Next comes
 * createdAt, with null treated as latest, then id. For example, a SENDING bubble created before a
 * sent message still appears below it.
 */
private val messageOrder = compareBy<ChatMessage>(
    { it.sendState != SendState.SENT },
    { it.createdAt ?: Instant.MAX },
    { it.id },
)

/**
 * summary only seeds the header before the first sync. When it is null the name is empty, the
 * subtitle is empty and the status is STATUS_OPEN.
 */
class ChatViewModel(
    private val app: CytaBexApp,
    val conversationUuid: String,
    summary: ConversationSummary?,
) : ViewModel() {

    // For the subtitle, a brandName of "Shop" with a blank channelLabel gives "Shop". When both
    // are present they are joined as "Shop · label".
    private val _state = MutableStateFlow(
        ChatState(
            contactName = summary?.contactName.orEmpty(),
            subtitle = listOfNotNull(summary?.brandName, summary?.channelLabel)
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            status = summary?.status ?: ConversationSummary.STATUS_OPEN,
            assignedTo = summary?.assignedTo,
        )
    )
    val state: StateFlow<ChatState> = _state

    // Highest server message id seen so far. While it is 0, sync() sends no cursor.
    private var lastMessageId: Long = 0
    // Cursor returned by the last batch. It is passed to the API only once lastMessageId is above
    // 0.
    private var syncCursor: String? = null
    // Serialises sync exchanges so concurrent refreshes don't clobber the
    // cursor and lastMessageId.
    private val syncLock = Mutex()

    init {
        // Refresh broadcasts without a conversation apply to every chat.
        viewModelScope.launch {
            // The collection runs for the ViewModel's lifetime in viewModelScope.
            app.refreshes.collect { thread ->
                if (thread == null || thread == conversationUuid) sync()
            }
        }
    }

    /** Fetches messages since the last sync and merges them into the state. */
    suspend fun sync(): Result<MessageBatch> = syncLock.withLock {
        val result = runCatching {
            // On the first call lastMessageId is 0, so the cursor argument is null.
            app.api.messages(conversationUuid, lastMessageId, if (lastMessageId > 0) syncCursor else null)
        }
        result.onSuccess { batch ->
            lastMessageId = maxOf(lastMessageId, batch.lastMessageId)
            syncCursor = batch.syncCursor
            _state.update { current ->
                // Merge by uuid so updates to earlier messages replace the
                // stored copies.
                val merged = LinkedHashMap<String, ChatMessage>()
                // Existing messages go in first, so batch entries with the same uuid overwrite
                // them. Updates are applied before new messages, so a uuid found in both ends up
                // with the messages copy. Local bubbles are kept, since their "local-" uuids never
                // match a server uuid.
                current.messages.forEach { merged[it.uuid] = it }
                (batch.updates + batch.messages).forEach { merged[it.uuid] = it }
                current.copy(
                    messages = merged.values.sortedWith(messageOrder),
                    contactName = current.contactName.ifBlank {
                        // The name is filled only while blank, from the first visitor message in
                        // this batch. It stays blank if the batch has none.
                        batch.messages.firstOrNull { it.senderType == ChatMessage.SENDER_VISITOR }?.senderName.orEmpty()
                    },
                    loading = false,
                    error = null,
                )
            }
        }
        // The error is set only when no messages are shown. Otherwise the previous error is kept,
        // so a failed refresh never hides a visible chat.
        result.onFailure { error ->
            _state.update { current ->
                current.copy(
                    loading = false,
                    error = if (current.messages.isEmpty()) userMessage(error, app) else current.error,
                )
            }
        }
        // The result is returned as well, so the caller can react to the outcome.
        result
    }

    fun send(text: String, files: List<PendingFile>) {
        val body = text.trim()
        // Whitespace-only text with no files sends nothing.
        if (body.isEmpty() && files.isEmpty()) return
        // Optimistic bubble shown until the API confirms it; deliver() swaps
        // it for the server message by uuid.
        val local = ChatMessage(
            id = Long.MAX_VALUE,
            uuid = "local-${UUID.randomUUID()}",
            senderType = ChatMessage.SENDER_AGENT,
            senderName = app.session.user.value?.name.orEmpty(),
            body = body,
            emptyList(),
            createdAt = Instant.now(),
            sendState = SendState.SENDING,
            pendingFiles = files,
        )
        // The bubble is appended unsorted, but it already sits after the sent messages, which is
        // where messageOrder puts it later.
        _state.update { it.copy(messages = it.messages + local) }
        deliver(local)
    }

    fun retry(message: ChatMessage) {
        // Only FAILED messages are resent, so a message that is still SENDING is not delivered
        // twice.
        if (message.sendState != SendState.FAILED) return
        replaceLocal(message.uuid) { it.copy(sendState = SendState.SENDING) }
        // The same local uuid is reused, so a successful delivery swaps this same bubble.
        deliver(message)
    }

    fun react(message: ChatMessage, type: String) {
        // Toggle: selecting the reaction you already have removes it.
        val current = message.reactions
        val alreadyMine = current.any { it.type == type && it.reactedByMe }
        // Example: if the user holds "like", tapping "like" gives null, which removes it, while
        // tapping "love" gives "love".
        val chosen = if (alreadyMine) null else type

        // current was captured before this change, so a failure can restore exactly the earlier
        // list.
        replaceLocal(message.uuid) { it.copy(reactions = Reaction.applyLocally(current, chosen)) }
        viewModelScope.launch {
            runCatching { app.api.react(conversationUuid, message.uuid, chosen) }
                .onSuccess { confirmed ->
                    replaceLocal(confirmed.uuid) { confirmed }
                }
                .onFailure { error ->
                    // Revert the optimistic chip on failure.
                    replaceLocal(message.uuid) { it.copy(reactions = current) }
                    _state.update { it.copy(notice = userMessage(error, app)) }
                }
        }
    }

    fun take() = runAction {
        val assigned = app.api.take(conversationUuid)
        _state.update { it.copy(assignedTo = assigned) }
    }

    fun setStatus(status: String) = runAction {
        val confirmed = app.api.updateStatus(conversationUuid, status)
        _state.update { it.copy(status = confirmed) }
        // A null refresh reaches every chat, including this one through the init collector.
        app.requestRefresh(null)
    }

    fun dismissNotice() = _state.update { it.copy(notice = null) }

    // The state stays Loading until loadDetails() is called.
    private val _details = MutableStateFlow<DetailsState>(DetailsState.Loading)
    val details: StateFlow<DetailsState> = _details

    // Reloaded after every successful save.
    fun loadDetails() {
        viewModelScope.launch {
            // Loading is shown only while nothing has loaded yet, so a reload keeps the old
            // details on screen.
            if (_details.value !is DetailsState.Loaded) _details.value = DetailsState.Loading
            runCatching { app.api.details(conversationUuid) }
                .onSuccess { details ->
                    _details.value = DetailsState.Loaded(details)
                    _state.update { s ->
                        val name = details.name
                        // A blank name leaves the header name unchanged.
                        if (name.isNullOrBlank()) s else s.copy(contactName = name)
                    }
                }
                .onFailure { error ->
                    // Keep already-loaded details on failure.
                    if (_details.value !is DetailsState.Loaded) {
                        _details.value = DetailsState.Failed(userMessage(error, app))
                    }
                }
        }
    }

    /**
     * Saves the three contact fields (blank clears), then re-fetches. Returns
     * the error message, or null on success.
     */
    suspend fun saveContact(name: String, email: String, phone: String): String? {
        // Trimmed blank input becomes null, so "  " clears that field.
        val result = runCatching {
            app.api.updateVisitor(
                conversationUuid,
                name.trim().ifBlank { null },
                email.trim().ifBlank { null },
                phone.trim().ifBlank { null },
            )
        }
        // loadDetails() only launches a coroutine, so a success returns null before the reload
        // finishes.
        return result.fold(
            onSuccess = {
                loadDetails()
                null
            },
            onFailure = { userMessage(it, app) },
        )
    }

    private fun deliver(local: ChatMessage) {
        viewModelScope.launch {
            // The body and files are sent from the local copy, which also carries them on a retry.
            runCatching { app.api.sendMessage(conversationUuid, local.body, local.pendingFiles) }
                .onSuccess { confirmation ->
                    _state.update { current ->
                        // Swap the optimistic bubble for the server message,
                        // dropping any copy a sync already added so it isn't
                        // shown twice.
                        val withoutLocal = current.messages.filterNot {
                            // The confirmed uuid is removed as well as the local one, in case a
                            // sync already merged the server copy.
                            it.uuid == local.uuid || it.uuid == confirmation.message.uuid
                        }
                        // assignedTo keeps its old value when the confirmation has none. The
                        // notice takes outboundError, and a null there clears any earlier notice.
                        current.copy(
                            messages = (withoutLocal + confirmation.message).sortedWith(messageOrder),
                            assignedTo = confirmation.assignedTo ?: current.assignedTo,
                            notice = confirmation.outboundError,
                        )
                    }
                    // A null refresh triggers a sync in every open chat.
                    app.requestRefresh(null)
                }
                .onFailure { error ->
                    replaceLocal(local.uuid) { it.copy(sendState = SendState.FAILED) }
                    // The bubble stays in the list as FAILED, and the error is shown as a notice.
                    _state.update { it.copy(notice = userMessage(error, app)) }
                }
        }
    }

    // Nothing changes if the uuid is absent, for example when the bubble was already swapped.
    private fun replaceLocal(uuid: String, transform: (ChatMessage) -> ChatMessage) {
        _state.update { current ->
            current.copy(
                messages = current.messages.map { if (it.uuid == uuid) transform(it) else it },
            )
        }
    }

    // Any exception from action becomes a notice. Each action updates the state itself on success.
    private fun runAction(action: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { action() }
                .onFailure { error -> _state.update { it.copy(notice = userMessage(error, app)) } }
        }
    }
}
