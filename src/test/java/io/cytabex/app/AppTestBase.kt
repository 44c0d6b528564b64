package io.cytabex.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.cytabex.app.ui.MainActivity
import io.cytabex.app.ui.conversations.ConversationListViewModel
import io.cytabex.start.Host
import io.cytabex.stubs.ChatBackend
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app through MainActivity against a freshly seeded stand-in backend. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule(order = 0)
    val freshBackend = object : ExternalResource() {
        override fun before() {
            backend.reset()
            // The platform keeps the first Application in a static factory, and FileProvider the
            // first app's folders in a static cache; each test has its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val app: CytaBexApp get() = ApplicationProvider.getApplicationContext()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    val inbox: ConversationListViewModel get() = ViewModelProvider(compose.activity)[ConversationListViewModel::class.java]

    /** The server's active conversations for the seed agent, both pages, in its order. */
    fun activeConversations() = (1..2).flatMap { page -> runBlocking { app.api.conversations("active", "all", null, page) }.conversations }

    /** Picks the inbox's "Mine" filter and waits for its rows. */
    fun showMine() {
        compose.onNodeWithText(text(R.string.filter_mine)).performClick()
        waitUntil { inbox.state.value.let { it.assignment == "mine" && !it.loading && it.conversations.isNotEmpty() } }
    }

    /**
     * Lets the main looper's clock run along with real time, so that delays, polling and the
     * network replies posted to the main thread go on, until [condition] holds.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) {
                "Condition still not met after $timeoutMs ms: " + compose.onAllNodes(isRoot(), true).printToString(Int.MAX_VALUE)
                    .lines().filter { "Text" in it }
            }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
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
