package io.cytabex.app.ui.chat

import androidx.compose.runtime.Composer
import io.cytabex.app.data.ChatMessage

/**
 * Holds the inputs of one message bubble so recomposeMessageBubble can re-run it; changed holds
 * the flags from creation time.
 */
class ChatScreenLambda29(
    val message: ChatMessage,
    val replyText: String,
    val onSelect: Function1<ChatMessage, Unit>,
    val onAction: Function1<ChatMessage, Unit>,
    val onDelete: Function1<ChatMessage, Unit>,
    val messageContent: Function2<Composer, Int, Unit>,
    val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changedFlags: Int) {
        recomposeMessageBubble(
            message,
            replyText,
            onSelect,
            onAction,
            onDelete,
            messageContent,
            changed,
            composer,
            changedFlags
        )
    }
}
