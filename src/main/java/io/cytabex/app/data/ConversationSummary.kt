/*
 * Holds one conversation's list-row data and builds it from a JSON object. It maps snake_case keys
 * onto fields, using the helpers in Models.kt for nullable text, timestamps and labels.
 */
package io.cytabex.app.data

import java.time.Instant
import org.json.JSONObject

data class ConversationSummary(
    val uuid: String,
    val contactName: String,
    val brandName: String,
    val channel: String,
    val channelLabel: String,
    val lastMessage: String?,
    val lastMessageAt: Instant?,
    val latestSenderType: String?,
    val status: String,
    val unread: Boolean,
    val unreadCount: Int,
    val assignedTo: String?,
    val waitingSince: Instant? = null,
    val lastActivityDisplay: String? = null,
    val labels: List<ConversationLabel> = emptyList(),
    val rating: Int? = null,
    val ratingSubmitted: Boolean = false,
) {
    /**
     * True only for resolved or closed conversations. Any other status counts as not finished,
     * including the empty string that a missing status key produces.
     */
    val isFinished: Boolean
        get() = isFinished(status)

    companion object {
        const val STATUS_OPEN = "open"
        const val STATUS_RESOLVED = "resolved"
        const val STATUS_CLOSED = "closed"

        fun isFinished(status: String) = status == STATUS_RESOLVED || status == STATUS_CLOSED

        // Missing keys fall back to defaults instead of failing: absent strings become empty,
        // channel becomes web, unread is false and unreadCount is 0. Rating is null only when the
        // key is absent or JSON null, so a present rating of 0 is kept as 0.
        fun fromJson(json: JSONObject) = ConversationSummary(
            uuid = json.optString("uuid"),
            contactName = json.optString("visitor_name"),
            brandName = json.optString("brand_name"),
            channel = json.optString("channel", "web"),
            channelLabel = json.optString("channel_label"),
            lastMessage = json.optStringOrNull("last_message"),
            lastMessageAt = json.optInstant("last_message_at"),
            latestSenderType = json.optStringOrNull("latest_sender_type"),
            status = json.optString("status"),
            unread = json.optBoolean("unread"),
            unreadCount = json.optInt("unread_count"),
            assignedTo = json.optStringOrNull("assigned_to"),
            waitingSince = json.optInstant("waiting_since"),
            lastActivityDisplay = json.optStringOrNull("last_activity_display"),
            labels = json.optJSONArray("labels").objects().map {
                // Labels without a color default to gray. A missing labels array gives an empty
                // list, and entries that are not objects are skipped.
                ConversationLabel(it.optString("name"), it.optString("color", "gray"))
            },
            rating = if (json.isNull("rating")) null else json.optInt("rating"),
            ratingSubmitted = json.optBoolean("rating_submitted"),
        )
    }
}
