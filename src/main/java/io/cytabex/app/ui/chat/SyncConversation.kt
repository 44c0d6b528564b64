/*
 * Ties a conversation screen's lifetime to the app-wide visible-conversation mark and to repeated
 * calls to viewModel.sync().
 */
package io.cytabex.app.ui.chat

import android.content.Context
import io.cytabex.app.CytaBexApp
import io.cytabex.app.push.ChatNotifications
import kotlinx.coroutines.delay

// Marks the conversation as visible and polls it every three seconds until cancelled.
internal suspend fun syncConversation(
    app: CytaBexApp,
    conversationUuid: String,
    context: Context,
    viewModel: ChatViewModel
) {
    app.visibleConversationUuid = conversationUuid
    // Dismisses any notification already shown for this conversation.
    ChatNotifications.cancel(context, conversationUuid)
    try {
        viewModel.sync()
        while (true) {
            delay(3000L)
            viewModel.sync()
        }
    } finally {
        // Clears the mark only if it still names this conversation, so a newer screen that has set
        // its own uuid keeps it.
        if (app.visibleConversationUuid == conversationUuid) {
            app.visibleConversationUuid = null
        }
    }
}
