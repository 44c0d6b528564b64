package io.cytabex.app.ui.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import io.cytabex.app.AppTestBase
import io.cytabex.app.R
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

const val MARIA = "a1000000-0000-4000-8000-000000000001"
const val JONAS = "a1000000-0000-4000-8000-000000000002"
const val NO_NAME = "a1000000-0000-4000-8000-000000000003"

/** Chat steps: open a conversation from the inbox, tap by label, read the server's side. */
abstract class ChatTestBase : AppTestBase() {
    fun open(row: String) { signIn(); waitForText(row); compose.onNodeWithText(row).performClick(); compose.waitForIdle() }
    fun click(label: Int) = compose.onNodeWithContentDescription(text(label)).performClick()
    fun until(condition: () -> Boolean) = waitUntil(10_000, condition)
    fun gone(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    fun server(uuid: String): JSONObject = backend.conversation(uuid)!!
    fun serverMessage(uuid: String, body: String): JSONObject? =
        server(uuid).getJSONArray("messages").let { a -> (0 until a.length()).map(a::getJSONObject).firstOrNull { it.getString("body") == body } }
}

class ChatScreenTest : ChatTestBase() {
    private fun dayLabel(minutesAgo: Long): String = when (val day = LocalDateTime.now().minusMinutes(minutesAgo).toLocalDate()) {
        LocalDate.now() -> text(R.string.today)
        LocalDate.now().minusDays(1) -> text(R.string.yesterday)
        else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }

    @Test fun opensUnderDayDividersAndSyncsNewVisitorMessages() {
        open("Maria Lopez")
        waitForText("Can you refund the second payment today?")
        val list = compose.onNode(hasScrollToIndexAction())
        listOf(dayLabel(1480), "Hello! I was charged twice for order #8812.", dayLabel(3), "Here it is.").forEach { list.performScrollToNode(hasText(it)) }
        backend.addVisitorMessage(MARIA, "Any news on the refund?")
        compose.mainClock.advanceTimeBy(3_000) // the next poll
        waitForText("Any news on the refund?", 10_000)
    }

    @Test fun sendsTextAndFilesAndRetriesAFailedSend() {
        open("Jonas Weber")
        compose.onNode(hasSetTextAction()).performTextInput("On it")
        click(R.string.send)
        until { serverMessage(JONAS, "On it") != null }

        val file = File(app.cacheDir, "attachments/label.txt").apply { parentFile!!.mkdirs(); writeText("tracking 42") }
        click(R.string.attach)
        val picker = shadowOf(compose.activity)
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.files", file)))
        waitForText("label.txt")
        file.delete() // the upload cannot read it now
        compose.onNode(hasSetTextAction()).performTextInput("Here is the label")
        click(R.string.send)
        waitForText(text(R.string.sending_failed))
        file.writeText("tracking 42")
        compose.onNodeWithText(text(R.string.sending_failed), substring = true).performClick()
        until { serverMessage(JONAS, "Here is the label")?.getJSONArray("attachments")?.getJSONObject(0)?.getString("original_name") == "label.txt" }
        until { gone(text(R.string.sending_failed)) }
        compose.onNodeWithText("Here is the label").assertExists()
    }

    @Test fun reactsTogglingAndCopiesAMessage() {
        val body = "Can you refund the second payment today?"
        open("Maria Lopez")
        waitForText(body)
        compose.onNodeWithText(body).performTouchInput { longClick() }
        compose.onNodeWithText("❤️").performClick()
        waitForText("❤️ 1")
        until { serverMessage(MARIA, body)!!.getJSONArray("reactions").optJSONObject(0)?.getString("type") == "heart" }
        compose.onNodeWithText("❤️ 1").performClick()
        until { gone("❤️ 1") && serverMessage(MARIA, body)!!.getJSONArray("reactions").length() == 0 }

        compose.onNodeWithText(body).performTouchInput { longClick() }
        compose.onNodeWithText(text(R.string.copy_message)).performClick()
        assertEquals(body, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(text(R.string.message_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test fun opensAnAttachmentInAnotherApp() {
        open("Jonas Weber")
        waitForText("invoice.pdf")
        compose.onNodeWithText("invoice.pdf").performClick()
        until { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val uri = shadowOf(app).nextStartedActivity.data!!
        assertEquals("content", uri.scheme)
        assertEquals("%PDF-1.4 invoice 5521 %%EOF", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test fun takingShowsTheAssignee() {
        open("Visitor #1203")
        waitForText(text(R.string.unassigned))
        click(R.string.take_conversation)
        waitForText(text(R.string.assigned_to, "Alex Agent"))
        assertEquals("agent@cytabex.test", server(NO_NAME).getString("assignee_email"))
    }

    @Test fun closesAndReopens() {
        // "Mine" fits in one page; its last row is closed, and the inbox's refresh drops it.
        signIn()
        waitForText("Maria Lopez")
        showMine()
        assertNull(inbox.state.value.nextPage)
        val rows = inbox.state.value.conversations
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(rows.lastIndex)
        compose.onNodeWithText(rows.last().contactName).performClick()
        click(R.string.close_conversation)
        waitForText(text(R.string.conversation_closed))
        assertEquals("closed", server(rows.last().uuid).getString("status"))
        until { inbox.state.value.conversations.map { it.uuid } == rows.dropLast(1).map { it.uuid } }
        click(R.string.reopen_conversation)
        waitForText(text(R.string.message_hint))
        assertEquals("open", server(rows.last().uuid).getString("status"))
    }
}
