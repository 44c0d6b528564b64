/*
 * One visited page: its URL, an optional title and an unparsed view time.
 */
package io.cytabex.app.data

data class PageView(
    val url: String,
    val title: String?,
    val viewedAt: String?,
)
