package io.cytabex.app.push

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import io.cytabex.app.AppTestBase
import io.cytabex.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

private const val MARIA = "a1000000-0000-4000-8000-000000000001"
private const val JONAS = "a1000000-0000-4000-8000-000000000002"

class PushTest : AppTestBase() {
    private val service get() = Robolectric.setupService(PushMessagingService::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun push(uuid: String, body: String) = service.onMessageReceived(RemoteMessage.Builder("x@fcm").setData(
        mapOf("conversation_uuid" to uuid, "contact_name" to "Maria Lopez", "brand_name" to "Cytabex Store", "body" to body)).build())
    private fun shown(uuid: String): Notification? =
        app.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { it.tag == uuid }?.notification
    private fun lastLine(uuid: String) =
        shown(uuid)?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)!!.messages.last().text.toString() }
    private fun action(uuid: String, semantic: Int) =
        NotificationCompat.getAction(shown(uuid)!!, (0 until 2).first { NotificationCompat.getAction(shown(uuid)!!, it)!!.semanticAction == semantic })!!
    private fun until(condition: () -> Boolean) = waitUntil(10_000, condition)
    private fun reminder() = alarms.scheduledAlarms.single().operation
    private fun unread() = runBlocking { app.api.conversations("active", "unread", null, 1) }.conversations.map { it.uuid }

    @Test fun dialogShowsStatusSetsReminderAndRunsTestPush() {
        signIn()
        service.onNewToken("tok-dialog")
        until { PushRegistrar.status.value == PushStatus.Registered }
        compose.onNodeWithContentDescription(text(R.string.more)).performClick()
        compose.onNodeWithText(text(R.string.notifications)).performClick()
        waitForText(text(R.string.push_status_registered))
        waitForText("tok-dialog")
        compose.onNodeWithText(text(R.string.reminder_minutes, 5)).performClick()
        assertEquals(5, UnreadReminders.intervalMinutes(app))
        compose.onNodeWithText(text(R.string.push_send_test)).performClick()
        waitForText("Test notification sent (1/1)")
    }

    @Test fun newTokenRegistersWithBackendAndMissingFirebaseIsNotConfigured() {
        signIn()
        service.onNewToken("tok-1")
        until { PushRegistrar.status.value == PushStatus.Registered }
        assertEquals(EMAIL, backend.devices["tok-1"])
        assertEquals("tok-1", app.session.pushToken)
        PushRegistrar.register(app, " ")
        until { PushRegistrar.status.value is PushStatus.Failed }
        assertEquals(PushStatus.Failed("server", "The token field is required."), PushRegistrar.status.value)
        PushRegistrar.register(app)
        assertEquals(PushStatus.NotConfigured, PushRegistrar.status.value)
    }

    @Test fun incomingPushNotifiesWithActionsExceptForTheOpenChat() {
        signIn()
        push(MARIA, "Any news?")
        assertEquals("Any news?", lastLine(MARIA))
        assertEquals("Cytabex Store", shown(MARIA)!!.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        action(MARIA, NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        action(MARIA, NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
        waitForText("Jonas Weber")
        compose.onNodeWithText("Jonas Weber").performClick()
        until { app.visibleConversationUuid == JONAS }
        push(JONAS, "Hello?")
        assertNull(shown(JONAS))
        // Tapping Maria's notification brings the app forward with her chat.
        val tap = shadowOf(shown(MARIA)!!.contentIntent).savedIntent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap)
        until { app.visibleConversationUuid == MARIA }
        assertNull(shown(MARIA))
    }

    private fun reply(uuid: String, text: String) {
        val action = action(uuid, NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        val fill = Intent().also { RemoteInput.addResultsToIntent(action.remoteInputs!!, it, Bundle().apply { putString(ChatNotifications.REPLY_KEY, text) }) }
        action.actionIntent!!.send(app, 0, fill)
    }

    @Test fun replyFromNotificationSendsAndShowsFailure() {
        signIn()
        push(MARIA, "Any news?")
        reply(MARIA, "Refund is on its way")
        until { lastLine(MARIA) == "Refund is on its way" }
        val messages = backend.conversation(MARIA)!!.getJSONArray("messages")
        assertEquals("Refund is on its way", messages.getJSONObject(messages.length() - 1).getString("body"))
        push("gone", "Still there?")
        reply("gone", "Yes")
        until { lastLine("gone") == text(R.string.notification_reply_failed, "Not found.") }
    }

    @Test fun markReadReadsOnServerAndCancels() {
        signIn()
        push(MARIA, "Any news?")
        action(MARIA, NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).actionIntent!!.send()
        until { shown(MARIA) == null }
        assertFalse(MARIA in unread())
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }

    @Test fun remindersRealertWhileUnreadAndEndOnceRead() {
        signIn()
        UnreadReminders.setIntervalMinutes(app, 15)
        push(MARIA, "Any news?")
        assertEquals(NotificationActionReceiver.ACTION_REMIND, shadowOf(reminder()).savedIntent.action)
        // Over a page of newer unread conversations puts Maria's beyond the first page.
        activeConversations().filter { it.uuid != MARIA }.forEach { backend.addVisitorMessage(it.uuid, "Hello?") }
        reminder()!!.send()
        until { shadowOf(reminder()).savedIntent.getIntExtra("attempt", 0) == 2 }
        runBlocking { app.api.markRead(MARIA) }
        reminder()!!.send()
        until { shown(MARIA) == null }
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        UnreadReminders.setIntervalMinutes(app, 0)
        push(MARIA, "Again")
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }
}
