/*
 * Builds a ConversationDetails value from one conversation JSON object. Contact fields come from
 * its nested "contact" object; brand, website and start time come from the top level. Technical
 * facts come from "technical", and page visits from the "page_views" array, each mapped to a
 * PageView.
 */
package io.cytabex.app.data

import org.json.JSONObject

data class ConversationDetails(
    val name: String,
    val visitorName: String?,
    val email: String?,
    val phone: String?,
    val channel: String,
    val identifier: String?,
    val editable: Boolean,
    val brand: String?,
    val website: String?,
    val startedAt: String?,
    val technical: List<Pair<String, String>>,
    val pageViews: List<PageView>
) {
    companion object {
        /**
         * This list sets both which technical keys are read and the order of the resulting pairs;
         * a key for which optStringOrNull gives null is left out.
         */
        private val technicalFields = listOf(
            "location",
            "ip_address",
            "isp",
            "device",
            "os",
            "browser",
            "language",
            "timezone",
            "screen",
            "current_page_url",
            "referrer",
            "last_seen"
        )

        fun fromJson(json: JSONObject): ConversationDetails {
            // A missing contact object falls back to an empty one, so name reads as an empty
            // string and channel as "Web".
            val contact = json.optJSONObject("contact") ?: JSONObject()
            // Unlike contact, this stays nullable; if it is absent, the safe call below yields an
            // empty technical list.
            val technical = json.optJSONObject("technical")
            return ConversationDetails(
                name = contact.optString("name"),
                visitorName = contact.optStringOrNull("visitor_name"),
                email = contact.optStringOrNull("email"),
                phone = contact.optStringOrNull("phone"),
                channel = contact.optString("channel", "Web"),
                identifier = contact.optStringOrNull("identifier"),
                editable = contact.optBoolean("editable"),
                brand = json.optStringOrNull("brand"),
                website = json.optStringOrNull("website"),
                startedAt = json.optStringOrNull("started_at"),
                technical = technicalFields.mapNotNull { key ->
                    technical?.optStringOrNull(key)?.let { key to it }
                },
                pageViews = json.optJSONArray("page_views").objects().map { item ->
                    PageView(
                        url = item.optString("url"),
                        title = item.optStringOrNull("page_title"),
                        viewedAt = item.optStringOrNull("viewed_at_display")
                    )
                }
            )
        }
    }
}
