/*
 * Describes the user kept by the session store, with their tenants, and converts it to and from
 * JSON for storage.
 */
package io.cytabex.app.data

import org.json.JSONArray
import org.json.JSONObject

data class User(
    val name: String,
    val email: String,
    val avatarUrl: String?,
    val tenants: List<Tenant>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("email", email)
        .put("avatar_url", avatarUrl)
        .put("tenants", JSONArray(tenants.map {
            JSONObject().put("id", it.id).put("name", it.name).put("role", it.role)
        }))

    companion object {
        // Reads the same keys that toJson writes, so a stored user round-trips. A missing name or
        // email becomes an empty string.
        fun fromJson(json: JSONObject) = User(
            name = json.optString("name"),
            email = json.optString("email"),
            avatarUrl = json.optStringOrNull("avatar_url"),
            tenants = json.optJSONArray("tenants").objects().map {
                Tenant(it.optLong("id"), it.optString("name"), it.optString("role"))
            },
        )
    }
}
