/*
 * Groups one fetch result: new messages, updated messages, last id and cursor.
 */
package io.cytabex.app.data

data class MessageBatch(
    val messages: List<ChatMessage>,
    val updates: List<ChatMessage>,
    val lastMessageId: Long,
    val syncCursor: String?,
)
