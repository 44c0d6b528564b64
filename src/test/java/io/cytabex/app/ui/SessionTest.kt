package io.cytabex.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.cytabex.app.AppTestBase
import io.cytabex.app.R
import io.cytabex.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppTestBase() {
    private fun typeAndSignIn(email: String, password: String) {
        compose.onNode(hasSetTextAction() and hasText(text(R.string.email))).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText(text(R.string.password))).performTextInput(password)
        compose.onNodeWithText(text(R.string.sign_in)).performClick()
    }

    @Test
    fun startShowsSignInAndRefusesBlankFields() {
        waitForText(text(R.string.login_title))
        compose.onNodeWithText(text(R.string.sign_in)).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.email))).performTextInput(EMAIL)
        compose.onNodeWithText(text(R.string.sign_in)).assertIsNotEnabled()
    }

    @Test
    fun signInReachesTheInboxAndTheSessionIsStored() {
        typeAndSignIn(EMAIL, PASSWORD)
        waitForText(text(R.string.conversations))
        waitForText("Maria Lopez")
        // A new store reads the saved session back, as the next start of the app does.
        assertEquals("Alex Agent", SessionStore(app).user.value?.name)
        compose.activityRule.scenario.recreate()
        waitForText("Maria Lopez")
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        typeAndSignIn(EMAIL, "wrong")
        waitForText("These credentials do not match our records.")
        assertNull(app.session.user.value)
    }

    @Test
    fun signOutEndsTheSessionOnTheServer() {
        signIn()
        showMine()
        val token = app.session.token
        compose.onNodeWithContentDescription(text(R.string.more)).performClick()
        compose.onNodeWithText(text(R.string.sign_out)).performClick()
        waitForText(text(R.string.login_title))
        assertNull(app.session.token)
        val request = Request.Builder().url("${app.api.baseUrl}/me").header("Authorization", "Bearer $token").build()
        assertEquals(401, app.api.http.newCall(request).execute().use { it.code })
        compose.onNodeWithText(text(R.string.session_expired)).assertDoesNotExist()
        // The next agent starts on a fresh inbox that holds only the server's rows for them.
        typeAndSignIn("sam@cytabex.test", PASSWORD)
        waitForText(text(R.string.conversations))
        val expected = runBlocking { app.api.conversations("active", "all", null, 1) }.conversations.map { it.uuid to it.unreadCount }
        waitUntil { inbox.state.value.conversations.map { it.uuid to it.unreadCount } == expected }
        assertEquals("all", inbox.state.value.assignment)
    }

    @Test
    fun aRejectedTokenReturnsToSignInWithSessionExpired() {
        signIn()
        waitForText("Maria Lopez")
        backend.reset() // the server forgets every token
        app.requestRefresh(null)
        waitForText(text(R.string.session_expired))
        assertNull(app.session.user.value)
    }
}
