/*
 * Represents one chat message read from JSON, with its attachments and reactions parsed by their
 * own fromJson methods, plus a local send state and pending files that parsing leaves at their
 * defaults.
 */
package io.cytabex.app.data

import java.time.Instant
import org.json.JSONObject

data class ChatMessage(
    val id: Long,
    val uuid: String,
    val senderType: String, // visitor | agent | ai_agent | system
    val senderName: String,
    val body: String,
    val attachments: List<Attachment>,
    val createdAt: Instant?,
    val reactions: List<Reaction> = emptyList(),
    val sendState: SendState = SendState.SENT,
    val pendingFiles: List<PendingFile> = emptyList(),
) {
    /**
     * Agent and AI-agent messages count as outgoing; visitor and system messages do not, and
     * system ones are marked by isSystem instead.
     */
    val isOutgoing: Boolean get() = senderType == SENDER_AGENT || senderType == SENDER_AI_AGENT
    val isSystem: Boolean get() = senderType == SENDER_SYSTEM

    companion object {
        /** Sender types, mirroring the backend `sender_type` values. */
        const val SENDER_VISITOR = "visitor"
        const val SENDER_AGENT = "agent"
        const val SENDER_AI_AGENT = "ai_agent"
        const val SENDER_SYSTEM = "system"

        /**
         * A missing id becomes 0 and missing strings become empty, while every parsed message
         * starts as SENT with no pending files.
         */
        fun fromJson(json: JSONObject): ChatMessage = ChatMessage(
            id = json.optLong("id"),
            uuid = json.optString("uuid"),
            senderType = json.optString("sender_type"),
            senderName = json.optString("sender_name"),
            body = json.optString("body"),
            attachments = json.optJSONArray("attachments").objects().map(Attachment::fromJson),
            createdAt = json.optInstant("created_at"),
            reactions = json.optJSONArray("reactions").objects().map(Reaction::fromJson),
        )
    }
}
