/*
 * Pairs a label's name with its color, both stored as plain strings.
 */
package io.cytabex.app.data

data class ConversationLabel(
    val name: String,
    val color: String
)
