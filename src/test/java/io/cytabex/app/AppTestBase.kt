package io.cytabex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.cytabex.app.ui.MainActivity
import io.cytabex.start.Host
import io.cytabex.stubs.ChatBackend
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Starts the app through MainActivity against a freshly seeded stand-in backend. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule(order = 0)
    val freshBackend = object : ExternalResource() {
        override fun before() = backend.reset()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val app: CytaBexApp get() = ApplicationProvider.getApplicationContext()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitForText(text: String, timeoutMs: Long = 5_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs the seed agent in as the sign-in screen does, and waits for the inbox. */
    fun signIn() {
        val (token, user) = runBlocking { app.api.login(EMAIL, PASSWORD, "test") }
        app.session.save(token, user)
        waitForText(text(R.string.conversations))
        compose.waitForIdle()
    }

    companion object {
        const val EMAIL = "agent@cytabex.test"
        const val PASSWORD = "secret123"
        val backend: ChatBackend get() = Host.backend

        @BeforeClass
        @JvmStatic
        fun host() {
            Host.start()
        }
    }
}
