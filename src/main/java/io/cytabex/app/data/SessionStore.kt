/*
 * Keeps the auth token, the signed-in user as JSON and a push token in encrypted shared
 * preferences, and mirrors the user in a StateFlow. The flow is seeded from storage at
 * construction. After that, save, updateUser and clear change it, and each of them edits
 * preferences before emitting.
 */
package io.cytabex.app.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class SessionStore(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "cytabex_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * This must stay below prefs, because readUser runs during initialization and reads it.
     */
    private val _user = MutableStateFlow(readUser())
    val user: StateFlow<User?> = _user

    val token: String?
        get() = prefs.getString(KEY_TOKEN, null)

    var pushToken: String?
        get() = prefs.getString(KEY_PUSH_TOKEN, null)
        set(value) {
            prefs.edit().putString(KEY_PUSH_TOKEN, value).apply()
        }

    /**
     * The edit is committed asynchronously by apply, but observers of user see the new value at
     * once.
     */
    fun save(token: String, user: User) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USER, user.toJson().toString()).apply()
        _user.value = user
    }

    fun updateUser(user: User) {
        prefs.edit().putString(KEY_USER, user.toJson().toString()).apply()
        _user.value = user
    }

    /**
     * The push token is removed too, so pushToken reads null afterwards.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER)
            .remove(KEY_PUSH_TOKEN)
            .apply()
        _user.value = null
    }

    private fun readUser(): User? {
        // Without a token any stored user is ignored, and corrupt JSON yields null instead of
        // throwing.
        if (token == null) return null
        val json = prefs.getString(KEY_USER, null) ?: return null
        return runCatching { User.fromJson(JSONObject(json)) }.getOrNull()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER = "user"
        const val KEY_PUSH_TOKEN = "push_token"
    }
}
