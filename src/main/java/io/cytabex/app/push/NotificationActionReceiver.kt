package io.cytabex.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import io.cytabex.app.CytaBexApp
import io.cytabex.app.R
import kotlinx.coroutines.launch

/** Handles actions taken from chat notifications. */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a conversation is ignored, and goAsync is never started.
        val conversationUuid = intent.getStringExtra(ChatNotifications.EXTRA_CONVERSATION_UUID) ?: return
        val contactName = intent.getStringExtra(ChatNotifications.EXTRA_CONTACT_NAME).orEmpty()
        val app = CytaBexApp.from(context)
        // goAsync keeps the broadcast alive while the coroutine runs. The finally block must call
        // finish() on every path, including early exits and exceptions.
        val result = goAsync()
        app.appScope.launch {
            try {
                when (intent.action) {
                    // A blank or whitespace-only reply sends nothing and leaves the notification
                    // as it is.
                    ACTION_REPLY -> RemoteInput.getResultsFromIntent(intent)
                        ?.getCharSequence(ChatNotifications.REPLY_KEY)
                        ?.toString()
                        ?.trim()
                        .orEmpty()
                        .takeIf(String::isNotEmpty)
                        ?.let { body ->
                            reply(
                                context = context,
                                app = app,
                                conversationUuid = conversationUuid,
                                contactName = contactName,
                                body = body,
                            )
                        }

                    ACTION_MARK_READ -> {
                        // Clear the notification even if the server call fails.
                        runCatching { app.api.markRead(conversationUuid) }
                        ChatNotifications.cancel(context, conversationUuid)
                        // The refresh happens whether or not markRead succeeded.
                        app.requestRefresh(conversationUuid)
                    }

                    // A missing attempt extra counts as the first attempt. Each rescheduled
                    // reminder carries attempt + 1.
                    ACTION_REMIND -> remind(
                        context = context,
                        app = app,
                        conversationUuid = conversationUuid,
                        contactName = contactName,
                        attempt = intent.getIntExtra("attempt", 1),
                    )

                    ACTION_DISMISSED -> UnreadReminders.cancel(context, conversationUuid)
                }
            } finally {
                // Release the pending broadcast once handling is done.
                result.finish()
            }
        }
    }

    private suspend fun reply(
        context: Context,
        app: CytaBexApp,
        conversationUuid: String,
        contactName: String,
        body: String,
    ) {
        // A send failure does not throw. The notification is replaced with the failure text, and
        // no refresh is requested.
        runCatching {
            app.api.sendMessage(conversationUuid, body, emptyList())
        }.onSuccess {
            ChatNotifications.showOwnReply(context, conversationUuid, contactName, body)
            app.requestRefresh(conversationUuid)
        }.onFailure { error ->
            ChatNotifications.showOwnReply(
                context = context,
                conversationUuid = conversationUuid,
                contactName = contactName,
                text = context.getString(R.string.notification_reply_failed, error.message.orEmpty()),
            )
        }
    }

    private suspend fun remind(
        context: Context,
        app: CytaBexApp,
        conversationUuid: String,
        contactName: String,
        attempt: Int,
    ) {
        // When signed out, no reminder is shown or rescheduled, so the reminder chain stops here.
        if (app.session.user.value == null) return
        // Treat a failed lookup as still unread so the reminder is not lost.
        val stillUnread = runCatching {
            // The conversation counts as read only when no page of unread conversations holds it.
            var page: Int? = 1
            var found = false
            while (!found && page != null) {
                val result = app.api.conversations("active", "unread", null, page)
                found = result.conversations.any { it.uuid == conversationUuid }
                page = result.nextPage
            }
            found
        }.getOrDefault(true)
        if (stillUnread) {
            // A follow-up is scheduled only when remind reports true. Otherwise the chain ends.
            if (ChatNotifications.remind(context, conversationUuid, contactName)) {
                UnreadReminders.schedule(context, conversationUuid, contactName, attempt + 1)
            }
        } else {
            ChatNotifications.cancel(context, conversationUuid)
        }
    }

    companion object {
        const val ACTION_REPLY = "io.cytabex.app.action.REPLY"
        const val ACTION_MARK_READ = "io.cytabex.app.action.MARK_READ"
        const val ACTION_REMIND = "io.cytabex.app.action.REMIND"
        const val ACTION_DISMISSED = "io.cytabex.app.action.DISMISSED"

        fun intent(
            context: Context,
            action: String,
            conversationUuid: String,
            contactName: String?,
        ): Intent {
            // A null contactName is stored as a null extra, and onReceive reads it back as an
            // empty string.
            return Intent(context, NotificationActionReceiver::class.java)
                .setAction(action)
                .putExtra(ChatNotifications.EXTRA_CONVERSATION_UUID, conversationUuid)
                .putExtra(ChatNotifications.EXTRA_CONTACT_NAME, contactName)
        }
    }
}
