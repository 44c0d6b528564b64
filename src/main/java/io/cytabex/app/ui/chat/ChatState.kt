/*
 * Immutable snapshot of one chat screen: contact header text, assignee, messages, plus loading,
 * error and notice flags.
 */
package io.cytabex.app.ui.chat

import io.cytabex.app.data.ChatMessage

/**
 * Built with only the header fields, a state starts loading with no messages, error or notice.
 */
data class ChatState(
    val contactName: String,
    val subtitle: String,
    val status: String,
    val assignedTo: String?,
    val messages: List<ChatMessage> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val notice: String? = null,
)
