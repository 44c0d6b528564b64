package io.cytabex.app.push

/** Where this device's push registration stands. */
sealed interface PushStatus {
    data object Unknown : PushStatus
    data object Registering : PushStatus
    data object Registered : PushStatus
    /** The build carries no Firebase configuration (empty google_app_id). */
    data object NotConfigured : PushStatus
    /** step is "firebase" for the token request, "server" for the backend registration. */
    data class Failed(val step: String, val reason: String) : PushStatus
}
