package io.cytabex.app.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.cytabex.app.CytaBexApp
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Registers this device's Firebase token with the backend and tracks how that went. */
object PushRegistrar {
    private val _status = MutableStateFlow<PushStatus>(PushStatus.Unknown)
    val status: StateFlow<PushStatus> = _status
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token

    /** Asks Firebase for the token, then registers it. */
    fun register(context: Context) {
        val app = CytaBexApp.from(context)
        // initializeApp returns null when the resources hold no Firebase options; no keys are made up.
        if (FirebaseApp.getApps(app).isEmpty() && FirebaseApp.initializeApp(app) == null) {
            _status.value = PushStatus.NotConfigured
            return
        }
        _status.value = PushStatus.Registering
        app.appScope.launch {
            runCatching { FirebaseMessaging.getInstance().token.await() }
                .onSuccess { send(app, it) }
                .onFailure { _status.value = PushStatus.Failed("firebase", it.message ?: it.toString()) }
        }
    }

    /** Registers a token Firebase handed over (onNewToken). */
    fun register(context: Context, token: String) {
        val app = CytaBexApp.from(context)
        _status.value = PushStatus.Registering
        app.appScope.launch { send(app, token) }
    }

    fun notificationsAllowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED)

    private suspend fun send(app: CytaBexApp, token: String) {
        _token.value = token
        _status.value = runCatching { app.api.registerPushDevice(token, Build.MODEL) }
            .map { app.session.pushToken = token; PushStatus.Registered }
            .getOrElse { PushStatus.Failed("server", it.message ?: it.toString()) }
    }

    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) continuation.resume(task.result)
            else continuation.resumeWithException(task.exception ?: IllegalStateException("No token"))
        }
    }
}
