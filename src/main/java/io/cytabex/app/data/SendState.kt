package io.cytabex.app.data

/** Delivery state of an outbound message. */
enum class SendState { SENT, SENDING, FAILED }
