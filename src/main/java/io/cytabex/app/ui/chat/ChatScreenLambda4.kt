package io.cytabex.app.ui.chat

import androidx.compose.runtime.Composer
import io.cytabex.app.data.ChatMessage

class ChatScreenLambda4(
    val message: ChatMessage,
    val replyText: String,
    val onAction: Function1<ChatMessage, Unit>,
    val onSelect: Function1<ChatMessage, Unit>,
    val onDelete: Function1<ChatMessage, Unit>,
    val messageContent: Function2<Composer, Int, Unit>,
    val changed: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Forwards onAction before onSelect, which is the reverse of ChatScreenLambda29's order.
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
