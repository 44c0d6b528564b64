/*
 * Compose tests of the inbox against the seeded test backend, covering box tabs, assignment
 * filters, search, refresh requests, paging, and loads that fail or are overtaken. Each test signs
 * in and waits for Maria Lopez's row. It then acts through the UI or the inbox object and checks
 * both the rows on screen and inbox.state. The expectations rest on the seed, such as a first page
 * of 40 active rows and Priya Shah in the finished box.
 */
package io.cytabex.app.ui.conversations

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import io.cytabex.app.AppTestBase
import io.cytabex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InboxTest : AppTestBase() {
    /**
     * An empty match is a valid result for onAllNodes, so this can poll for a row's absence where
     * a single-node lookup would fail.
     */
    private fun waitForGone(text: String) = waitUntil {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun boxTabsAndFiltersChangeTheRows() {
        signIn()
        waitForText("Maria Lopez")
        compose.onNodeWithText(text(R.string.box_finished)).performClick()
        // Checks the rows too, so a list still empty in the new box does not end the wait early.
        waitUntil { inbox.state.value.let { it.box == "finished" && it.conversations.isNotEmpty() } }
        val finished = inbox.state.value.conversations
        assert(finished.all { it.isFinished } && finished.any { it.contactName == "Priya Shah" })
        waitForText(finished.first().contactName)
        waitForGone("Maria Lopez")
        compose.onNodeWithText(text(R.string.box_active)).performClick()
        compose.onNodeWithText(text(R.string.filter_unassigned)).performClick()
        waitForText("Visitor #1203")
        waitForGone("Maria Lopez")
        assertEquals(listOf(null), inbox.state.value.conversations.map { it.assignedTo }.distinct())
        compose.onNodeWithText(text(R.string.filter_mine)).performClick()
        waitForText("Maria Lopez")
        waitForGone("Jonas Weber")
    }

    @Test
    fun searchNarrowsTheRowsAndClosingItRestoresThem() {
        signIn()
        waitForText("Maria Lopez")
        compose.onNodeWithContentDescription(text(R.string.search)).performClick()
        // The backend lowercases the search and matches names and message bodies, so the capitals
        // make no difference.
        compose.onNode(hasSetTextAction()).performTextInput("NONPROFITS")
        waitForGone("Maria Lopez")
        waitForText("Visitor #1203")
        compose.onNodeWithContentDescription(text(R.string.close_search)).performClick()
        // The list keeps its first visible row by key, so Maria's row comes back above it.
        waitUntil { inbox.state.value.conversations.size == 40 }
        assertEquals("Maria Lopez", inbox.state.value.conversations.first().contactName)
        assertEquals("", inbox.state.value.search)
    }

    @Test
    fun aRefreshRequestBringsANewConversationIn() {
        signIn()
        waitForText("Maria Lopez")
        // This is Priya Shah's conversation, which the seed puts in the finished box. A visitor
        // message reopens it and makes it the newest, so it moves to the top of the active box.
        backend.addVisitorMessage("a1000000-0000-4000-8000-000000000004", "One more question")
        app.requestRefresh(null)
        waitUntil { inbox.state.value.conversations.first().contactName == "Priya Shah" }
        assertEquals("One more question", inbox.state.value.conversations.first().lastMessage)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOnce() {
        signIn()
        waitForText("Maria Lopez")
        assertEquals(40, inbox.state.value.conversations.size)
        // The list is the node with a vertical scroll range, and index 39 is the last of the 40
        // loaded rows.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(39)
        waitUntil { inbox.state.value.nextPage == null && !inbox.state.value.loadingMore }
        val uuids = inbox.state.value.conversations.map { it.uuid }
        val active = activeConversations().size
        assertEquals(active, uuids.size)
        // Equal counts with and without duplicates mean no row arrived twice across pages.
        assertEquals(active, uuids.toSet().size)
        // Rows bumped to the top push the first page's last rows behind it, and a silent refresh keeps them.
        uuids.takeLast(3).forEach { backend.addVisitorMessage(it, "Back again") }
        app.requestRefresh(null)
        waitUntil { inbox.state.value.conversations.first().uuid == uuids.last() }
        assertEquals(activeConversations().map { it.uuid }, inbox.state.value.conversations.map { it.uuid })
    }

    @Test
    fun aSupersededLoadNeitherMixesPagesNorShowsAnError() {
        signIn()
        waitForText("Maria Lopez")
        // The next page of active rows comes back after the box has changed.
        inbox.loadMore()
        inbox.setBox("finished")
        // The main looper runs one task at a time so every intermediate state is checked for
        // active rows. While it is idle the loop sleeps briefly for the network, and it gives up
        // after 10 seconds.
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        while (inbox.state.value.let { it.loading || it.loadingMore } && System.currentTimeMillis() < deadline) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            assert(inbox.state.value.conversations.all { it.isFinished })
        }
        assert(inbox.state.value.conversations.any { it.contactName == "Priya Shah" })
        // A search typed while the Unread load runs cancels that load, which is no failure.
        inbox.setAssignment("unread")
        inbox.setSearch("NONPROFITS")
        // Stops on an error or when loading ends, so a cancelled load reported as a failure would
        // show up here.
        waitUntil { inbox.state.value.let { it.error != null || !it.loading } }
        assertNull(inbox.state.value.error)
    }

    @Test
    fun aFailedLoadShowsRetryAndASilentRefreshKeepsTheRows() {
        signIn()
        waitForText("Maria Lopez")
        backend.stop()
        app.requestRefresh(null)
        // The refresh is silent, so its failed request keeps Maria's row and sets no error.
        waitUntil { !inbox.state.value.loading }
        compose.waitForIdle()
        compose.onNodeWithText("Maria Lopez").assertExists()
        assertNull(inbox.state.value.error)
        // Changing the filter is a full load, so its failure shows the connection error and a
        // retry button.
        compose.onNodeWithText(text(R.string.filter_unread)).performClick()
        waitForText(text(R.string.connection_error))
        // The backend starts again on its earlier port, so the app reaches it on retry.
        backend.start()
        compose.onNodeWithText(text(R.string.retry)).performClick()
        waitForText("Maria Lopez")
    }
}
