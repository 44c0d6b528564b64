package io.cytabex.app.data

/** Result of sending a message. */
data class SendResult(
    val message: ChatMessage,
    val assignedTo: String?,
    val outboundError: String?,
)
