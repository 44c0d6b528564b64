/*
 * Stores every argument of a message bubble call so that the composer can re-run it later as a
 * (Composer, Int) function.
 */
package io.cytabex.app.ui.chat

import androidx.compose.runtime.Composer
import io.cytabex.app.data.ChatMessage

class MessageBubbleRestart(
    val message: ChatMessage,
    val replyText: String,
    val onSelect: (ChatMessage) -> Unit,
    val onAction: (ChatMessage) -> Unit,
    val onDelete: (ChatMessage) -> Unit,
    val messageContent: (Composer, Int) -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {

    /**
     * changed is fixed when the object is built, while composer and changedFlags come from each
     * re-run.
     */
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
