/*
 * Models one reaction tally and the fixed list of six choices, parses it from JSON, and recomputes
 * a reaction list when the user picks or clears a reaction.
 */
package io.cytabex.app.data

import org.json.JSONObject

data class Reaction(
    val type: String,
    val emoji: String,
    val count: Int,
    val reactedByMe: Boolean,
) {
    companion object {
        val choices = listOf(
            "like" to "👍",
            "heart" to "❤️",
            "laugh" to "😂",
            "surprised" to "😮",
            "sad" to "😢",
            "angry" to "😠",
        )

        /**
         * Missing keys fall back to org.json defaults: empty strings, zero count and false.
         */
        fun fromJson(json: JSONObject) = Reaction(
            type = json.optString("type"),
            emoji = json.optString("emoji"),
            count = json.optInt("count"),
            reactedByMe = json.optBoolean("reacted_by_me"),
        )

        /** Optimistic local update: drops the user's current reaction and, for a known [type], adds it. */
        fun applyLocally(reactions: List<Reaction>, type: String?): List<Reaction> {
            // The user's previous reaction is withdrawn first, and any entry that drops to zero is
            // removed: mine like 2 plus heart 1 becomes like 1, heart 1.
            val cleared = reactions.mapNotNull { reaction ->
                if (!reaction.reactedByMe) reaction
                else reaction.copy(count = reaction.count - 1, reactedByMe = false)
                    .takeIf { it.count > 0 }
            }
            // A null or unknown type stops here, so passing one only clears the reaction. A known
            // type either bumps an existing entry (heart 1 becomes 2, mine) or appends a new one
            // with count 1.
            val emoji = choices.firstOrNull { it.first == type }?.second ?: return cleared
            return when {
                cleared.any { it.type == type } -> cleared.map {
                    if (it.type == type) it.copy(count = it.count + 1, reactedByMe = true) else it
                }
                else -> cleared + Reaction(type!!, emoji, 1, true)
            }
        }
    }
}
