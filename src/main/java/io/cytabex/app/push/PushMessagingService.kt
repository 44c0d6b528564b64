package io.cytabex.app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.cytabex.app.CytaBexApp
import io.cytabex.app.R

/** Receives FCM messages and turns them into chat notifications. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val app = CytaBexApp.from(this)
        // Messages arriving while signed out are dropped entirely.
        if (app.session.user.value == null) return
        val data = message.data
        val conversationUuid = data["conversation_uuid"]
        // Trigger the refresh before applying arrival filters.
        app.requestRefresh(conversationUuid)
        // The conversation on screen gets the refresh but no notification. A null uuid never
        // matches.
        if (conversationUuid != null && conversationUuid == app.visibleConversationUuid) return
        ChatNotifications.showIncoming(
            context = this,
            conversationUuid = conversationUuid,
            contactName = data["contact_name"] ?: data["title"] ?: getString(R.string.app_name),
            brandName = data["brand_name"],
            text = data["body"] ?: message.notification?.body ?: return,
        )
    }

    override fun onNewToken(token: String) {
        // Do not attempt backend registration while no account session exists.
        val app = CytaBexApp.from(this)
        if (app.session.user.value != null) PushRegistrar.register(this, token)
    }
}
