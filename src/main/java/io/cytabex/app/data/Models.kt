/*
 * JSON reading helpers shared by the model parsers. Each turns missing or malformed values into an
 * empty list or null instead of throwing.
 */
package io.cytabex.app.data

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

/**
 * Treats JSON null, absent and blank values alike as null, so callers never receive empty text.
 */
fun JSONObject.optStringOrNull(key: String): String? {
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotBlank() }
}

// Unparseable timestamps yield null instead of throwing.
fun JSONObject.optInstant(key: String): Instant? =
    optStringOrNull(key)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
