package io.cytabex.app.ui.conversations

import io.cytabex.app.data.ConversationSummary

/** What the inbox shows: the chosen box, filter and search, and the rows loaded so far. */
data class ConversationListState(
    val box: String = "active",
    val assignment: String = "all",
    val search: String = "",
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val conversations: List<ConversationSummary> = emptyList(),
    val nextPage: Int? = null,
    val unreadCount: Int = 0,
    val error: String? = null,
)
