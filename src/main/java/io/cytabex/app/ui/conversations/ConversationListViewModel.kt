package io.cytabex.app.ui.conversations

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.cytabex.app.CytaBexApp
import io.cytabex.app.ui.common.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConversationListViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as CytaBexApp
    private val _state = MutableStateFlow(ConversationListState())
    val state: StateFlow<ConversationListState> = _state
    private var loadJob: Job? = null

    init {
        viewModelScope.launch { app.refreshes.collect { refresh(silent = true) } }
    }

    fun setBox(box: String) = changeFilters { it.copy(box = box) }
    fun setAssignment(assignment: String) = changeFilters { it.copy(assignment = assignment) }

    fun setSearch(search: String) {
        // Clears the cursor, so no page of the new query is fetched at the old query's cursor.
        _state.update { it.copy(search = search, nextPage = null) }
        loadJob?.cancel()
        // Debounce typing before reloading.
        loadJob = viewModelScope.launch {
            delay(350)
            load(silent = false)
        }
    }

    fun refresh(silent: Boolean) {
        // Skips the refresh while a debounced search or filter load is pending or running.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch { load(silent) }
    }

    fun loadMore() {
        val current = _state.value
        val page = current.nextPage ?: return
        if (current.loadingMore) return
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            runCatching {
                app.api.conversations(current.box, current.assignment, current.search, page)
            }.onSuccess { response ->
                _state.update { state ->
                    // A page fetched for filters that have changed since is dropped.
                    if (state.box != current.box || state.assignment != current.assignment || state.search != current.search) {
                        return@update state.copy(loadingMore = false)
                    }
                    val known = state.conversations.map { it.uuid }.toSet()
                    state.copy(
                        loadingMore = false,
                        conversations = state.conversations + response.conversations.filterNot { it.uuid in known },
                        nextPage = response.nextPage,
                    )
                }
            }.onFailure { _state.update { state -> state.copy(loadingMore = false) } }
        }
    }

    private fun changeFilters(change: (ConversationListState) -> ConversationListState) {
        // Clears the list and cursor so pages from the old filters are never mixed with the new
        // ones.
        _state.update { change(it).copy(conversations = emptyList(), nextPage = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch { load(silent = false) }
    }

    private suspend fun load(silent: Boolean) {
        val current = _state.value
        if (!silent) _state.update { it.copy(loading = true, error = null) }
        runCatching { app.api.conversations(current.box, current.assignment, current.search, 1) }
            .onSuccess { response ->
                _state.update { state ->
                    val firstPage = response.conversations.map { it.uuid }.toSet()
                    // A silent refresh keeps already loaded older pages behind the fresh first page,
                    // when the server says that more pages follow it.
                    val retainedTail = if (silent && response.nextPage != null) {
                        // Drops the old items up to the one that ends the fresh page, then removes
                        // any that reappear in it. Example: 80 loaded, 3 new ones on a fresh page of
                        // 40 that ends with old item 37, so the old items 38–80 stay behind it.
                        val lastOfPage = response.conversations.lastOrNull()?.uuid
                        state.conversations.drop(state.conversations.indexOfFirst { it.uuid == lastOfPage } + 1)
                            .filterNot { it.uuid in firstPage }
                    } else {
                        emptyList()
                    }
                    state.copy(
                        loading = false,
                        conversations = response.conversations + retainedTail,
                        nextPage = if (retainedTail.isEmpty()) response.nextPage else state.nextPage,
                        unreadCount = response.unreadCount,
                        error = null,
                    )
                }
            }
            .onFailure { failure ->
                // A load cancelled by a newer one is no failure; the newer load sets the state.
                if (failure is CancellationException) throw failure
                _state.update { state ->
                    state.copy(
                        loading = false,
                        error = if (silent && state.conversations.isNotEmpty()) state.error else userMessage(failure, app),
                    )
                }
            }
    }
}
