/*
 * Holds one file attached to a chat message and builds it from a JSON object, substituting
 * defaults for missing fields.
 */
package io.cytabex.app.data

import org.json.JSONObject

data class Attachment(
    val uuid: String,
    val name: String,
    val mimeType: String,
    val sizeLabel: String,
    val isImage: Boolean,
) {
    companion object {
        /**
         * A missing uuid or size_label becomes an empty string, and a missing is_image becomes
         * false.
         */
        fun fromJson(json: JSONObject): Attachment = Attachment(
            uuid = json.optString("uuid"),
            name = json.optString("original_name", "file"),
            mimeType = json.optString("mime_type", "application/octet-stream"),
            sizeLabel = json.optString("size_label"),
            isImage = json.optBoolean("is_image"),
        )
    }
}
