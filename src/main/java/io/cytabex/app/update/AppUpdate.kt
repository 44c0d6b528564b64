package io.cytabex.app.update

/**
 * Describes an available app update.
 */
data class AppUpdate(
    val version: String,
    val url: String,
    val notes: String?,
    val mandatory: Boolean,
)
