/*
 * Holds one page of conversation summaries, a nullable next page number and an unread count.
 */
package io.cytabex.app.data

data class ConversationPage(
    val conversations: List<ConversationSummary>,
    val nextPage: Int?,
    val unreadCount: Int
)
