package io.cytabex.app.ui.chat

import androidx.compose.runtime.Composer
import io.cytabex.app.data.ChatMessage

class MessageActionsRestart(
    val message: ChatMessage,
    val replyText: String,
    val onAction: (ChatMessage) -> Unit,
    val onSelect: (ChatMessage) -> Unit,
    val onDelete: (ChatMessage) -> Unit,
    val messageContent: (Composer, Int) -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Forwards onAction before onSelect, which is the reverse of MessageBubbleRestart's order.
        recomposeMessageActions(
            message,
            replyText,
            onAction,
            onSelect,
            onDelete,
            messageContent,
            changed,
            composer,
            changedFlags
        )
    }
}
