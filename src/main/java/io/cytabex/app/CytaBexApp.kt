package io.cytabex.app

import android.app.Application
import android.content.Context
import io.cytabex.app.data.ApiClient
import io.cytabex.app.data.SessionStore
import io.cytabex.app.push.ChatNotifications
import io.cytabex.app.push.PushRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Application root: wires the session store, API client and the shared stream of
 * conversation refresh requests.
 */
class CytaBexApp : Application() {
    lateinit var session: SessionStore
        private set
    lateinit var api: ApiClient
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this app-wide
     * scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * tryEmit never suspends. With no collector the value is dropped, and once 16 values sit
     * unread, further requests are lost.
     */
    private val _refreshes = MutableSharedFlow<String?>(extraBufferCapacity = 16)
    /** Conversation uuids for which a refresh was requested. */
    val refreshes: SharedFlow<String?> = _refreshes

    /** The conversation currently on-screen in the chat view (null when not looking at one). */
    @Volatile
    var visibleConversationUuid: String? = null

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        // Must come after the session is created, because both the constructor and the callback
        // use it.
        api = ApiClient(session, contentResolver) { session.clear() }
        ChatNotifications.createChannel(this)

        // Register this device for push when a user is already logged in.
        if (session.user.value != null) {
            PushRegistrar.register(this)
        }
    }

    fun requestRefresh(conversationUuid: String?) {
        _refreshes.tryEmit(conversationUuid)
    }

    companion object {
        /**
         * Throws ClassCastException if the application class is not CytaBexApp.
         */
        fun from(context: Context): CytaBexApp = context.applicationContext as CytaBexApp
    }
}
