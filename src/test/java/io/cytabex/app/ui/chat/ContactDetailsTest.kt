/*
 * Checks the contact details sheet reached from Maria's conversation: the order of its sections,
 * editing with the server's validation message, and the defaults ConversationDetails.fromJson
 * applies when parts of the JSON are missing.
 */
package io.cytabex.app.ui.chat

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import io.cytabex.app.R
import io.cytabex.app.data.ConversationDetails
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactDetailsTest : ChatTestBase() {
    private fun openSheet() {
        open("Maria Lopez")
        // Tapping the assignee line opens the sheet. Substring matching lets that node hold more
        // than the formatted label, and the contact's email appearing marks the sheet as loaded.
        compose.onNodeWithText(text(R.string.assigned_to, "Alex Agent"), substring = true).performClick()
        waitForText("maria.lopez@example.com")
    }

    private fun sheet() = compose.onAllNodes(hasScrollToIndexAction()).onLast() // the sheet's window is the newest root

    @Test fun showsContactPageViewsAndTechnicalDetailsInOrder() {
        openSheet()
        // performScrollToNode fails when no node matches, so this loop also asserts that each
        // value is present in the sheet.
        listOf("Web · Cytabex Store · https://store.cytabex.test", "+34 600 123 456", text(R.string.details_pages, 3), "Order #8812", "Madrid, Spain", "2 minutes ago")
            .forEach { sheet().performScrollToNode(hasText(it)) }
        sheet().performScrollToNode(hasText("Movistar"))
        val top = { label: Int -> compose.onNodeWithText(text(label)).getBoundsInRoot().top }
        // A smaller top is higher on screen, so location must sit above IP and IP above ISP.
        assertTrue(top(R.string.tech_location) < top(R.string.tech_ip) && top(R.string.tech_ip) < top(R.string.tech_isp))
    }

    @Test fun editSavesAndAMalformedEmailShowsTheServersMessage() {
        openSheet()
        compose.onNodeWithText(text(R.string.details_edit)).performClick()
        val email = compose.onNode(hasSetTextAction() and hasText(text(R.string.email)))
        email.performTextReplacement("not-an-email")
        compose.onNodeWithText(text(R.string.details_save)).performClick()
        // The backend rejects not-an-email with a 422 carrying this text, which the screen must
        // show as it came.
        waitForText("The email must be a valid email address.")
        email.performTextReplacement("maria@new.example")
        compose.onNodeWithText(text(R.string.details_save)).performClick()
        until { gone(text(R.string.details_save)) }
        waitForText("maria@new.example")
        // Reads the backend's own record, so the edit must have reached the server and not only
        // the screen.
        assertEquals("maria@new.example", server(MARIA).getJSONObject("contact").getString("email"))
    }

    @Test fun fromJsonFallsBackForMissingParts() {
        val bare = ConversationDetails.fromJson(JSONObject("""{"technical":null}"""))
        // With every key absent, name falls back to "", channel to "Web", editable to false and
        // both lists to empty.
        assertEquals(listOf("", "Web", false, emptyList<Any>(), emptyList<Any>()), listOf(bare.name, bare.channel, bare.editable, bare.technical, bare.pageViews))
        val technical = JSONObject().put("last_seen", "now").put("os", "Linux").put("location", "Oslo").put("shoe_size", "44")
        // Keys come back as location, os, last_seen whatever the input order, and shoe_size is
        // dropped.
        assertEquals(listOf("location", "os", "last_seen"), ConversationDetails.fromJson(JSONObject().put("technical", technical)).technical.map { it.first })
    }
}
