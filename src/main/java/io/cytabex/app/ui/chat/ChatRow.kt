package io.cytabex.app.ui.chat

import io.cytabex.app.data.ChatMessage
import java.time.LocalDate

/**
 * A row in the message list: either a day divider or a message bubble.
 * Each row has a stable [key].
 */
sealed interface ChatRow {
    val key: String

    /** A day divider row; its key is derived from the local date. */
    data class Day(val date: LocalDate) : ChatRow {
        /**
         * The "day-" prefix keeps divider keys apart from message keys; each date gets one key.
         */
        override val key: String = "day-$date"
    }

    /**
     * The key is the message uuid, so two rows for the same message uuid would share a key.
     */
    data class Bubble(val message: ChatMessage) : ChatRow {
        override val key: String = message.uuid
    }
}
