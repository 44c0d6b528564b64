/*
 * Groups a Uri with a file name and MIME type.
 */
package io.cytabex.app.data

import android.net.Uri

data class PendingFile(val uri: Uri, val name: String, val mimeType: String)
