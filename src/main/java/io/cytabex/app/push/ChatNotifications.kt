package io.cytabex.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import io.cytabex.app.R
import io.cytabex.app.ui.MainActivity

/**
 * Notification channel and builders for incoming and own chat messages.
 */
object ChatNotifications {

    /** Stable tag only for the "no conversation UUID" case; real UUIDs use their own tag. */
    private const val TAG_GENERAL = "general"

    private const val GROUP = "io.cytabex.app.CONVERSATIONS"
    private const val NOTIFICATION_ID = 1 // fixed id; the tag makes each conversation unique

    // Intent keys
    const val EXTRA_CONVERSATION_UUID = "conversation_uuid"
    const val EXTRA_CONTACT_NAME = "contact_name"
    const val REPLY_KEY = "reply_text"

    /**
     * After first creation, Android ignores later changes to importance, sound and vibration.
     * Calling this again only updates the name and description.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            context.getString(R.string.notification_channel_id),
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notification_channel_description)
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
            )
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /** Post (or extend) a notification for an incoming message in a conversation. */
    fun showIncoming(
        context: Context,
        conversationUuid: String?,
        contactName: String,
        brandName: String?,
        text: String,
    ) {
        // Without a UUID, the contact name serves as the person key, so senders in the general
        // notification are told apart by name.
        val sender = Person.Builder().setName(contactName).setKey(conversationUuid ?: contactName).build()
        // Extending the active notification's style keeps earlier messages in the transcript. If
        // the user dismissed it, a fresh transcript starts with this message only.
        val style = existingStyle(context, conversationUuid) ?: newStyle(context)
        style.addMessage(text, System.currentTimeMillis(), sender)
        notify(context, conversationUuid, contactName, brandName, style, alert = true)
        // Cancelling before scheduling leaves a single pending reminder whose timing restarts from
        // this message.
        if (conversationUuid != null) {
            // Restart the unread reminder for this conversation.
            UnreadReminders.cancel(context, conversationUuid)
            UnreadReminders.schedule(context, conversationUuid, contactName, 1)
        }
    }

    /** Add an own outgoing message to the conversation notification without alerting again. */
    fun showOwnReply(
        context: Context,
        conversationUuid: String,
        contactName: String,
        text: String,
    ) {
        // An own reply means the conversation was seen, so any pending reminder is dropped.
        UnreadReminders.cancel(context, conversationUuid)
        val style = existingStyle(context, conversationUuid) ?: newStyle(context)
        // A null sender marks the message as the style's own user, "you".
        style.addMessage(text, System.currentTimeMillis(), null as Person?)
        notify(context, conversationUuid, contactName, brandName = null, style, alert = false)
    }

    /** Re-alert the current notification snapshot without rewriting the transcript. */
    fun remind(context: Context, conversationUuid: String, contactName: String): Boolean {
        val active = activeNotification(context, conversationUuid) ?: return false
        // Returns false when the notification is gone or carries no messaging style, meaning
        // nothing was re-posted.
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(active.notification)
            ?: return false
        // The brand name is read back from the sub text, where notify stored it through
        // setSubText.
        val brandName = active.notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
        notify(context, conversationUuid, contactName, brandName, style, alert = true)
        return true
    }

    fun cancel(context: Context, conversationUuid: String) {
        UnreadReminders.cancel(context, conversationUuid)
        // The tag is the UUID itself, matching what notify posted.
        NotificationManagerCompat.from(context).cancel(conversationUuid, NOTIFICATION_ID)
    }

    private fun activeNotification(context: Context, conversationUuid: String?): StatusBarNotification? {
        // This must produce the same tag as notify, or existing notifications are never found.
        val tag = conversationUuid ?: TAG_GENERAL
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // activeNotifications lists only this app's posted notifications.
        return notificationManager.activeNotifications.firstOrNull {
            it.tag == tag && it.id == NOTIFICATION_ID
        }
    }

    private fun newStyle(context: Context): NotificationCompat.MessagingStyle {
        val me = Person.Builder().setName(context.getString(R.string.you)).build()
        return NotificationCompat.MessagingStyle(me)
    }

    private fun existingStyle(
        context: Context,
        conversationUuid: String?,
    ): NotificationCompat.MessagingStyle? {
        val active = activeNotification(context, conversationUuid) ?: return null
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(active.notification)
    }

    private fun notify(
        context: Context,
        conversationUuid: String?,
        contactName: String,
        brandName: String?,
        style: NotificationCompat.MessagingStyle,
        alert: Boolean,
    ) {
        val tag = conversationUuid ?: TAG_GENERAL
        val openApp = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (conversationUuid != null) putExtra(EXTRA_CONVERSATION_UUID, conversationUuid)
        }
        // The request code keeps each conversation's PendingIntent separate. Intent matching
        // ignores extras, so with a shared code FLAG_UPDATE_CURRENT would overwrite another
        // conversation's UUID extra.
        val openPi = PendingIntent.getActivity(
            context, tag.hashCode(),
            openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // When alert is false, setOnlyAlertOnce makes an update to an already shown notification
        // silent. When alert is true, every post sounds and vibrates.
        val builder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.brand))
            .setStyle(style)
            .setSubText(brandName)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
            .setGroup(GROUP)

        // Reply, mark-read and delete handling all need a conversation UUID, so the general
        // notification gets none of them.
        if (conversationUuid != null) {
            builder.addAction(replyAction(context, conversationUuid, contactName))
            builder.addAction(markReadAction(context, conversationUuid))
            // The "dismiss", "reply" and "read" prefixes give each action of a conversation its
            // own request code, so updating one does not replace the others.
            val dismiss = PendingIntent.getBroadcast(
                context, ("dismiss$conversationUuid").hashCode(),
                NotificationActionReceiver.intent(
                    context, NotificationActionReceiver.ACTION_DISMISSED, conversationUuid, null,
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.setDeleteIntent(dismiss)
        }

        // notify throws SecurityException without notification permission. The notification is
        // then dropped.
        try {
            NotificationManagerCompat.from(context).notify(tag, NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS denied — nothing to do from here.
        }
    }

    private fun replyAction(
        context: Context,
        conversationUuid: String,
        contactName: String,
    ): NotificationCompat.Action {
        val replyIntent = NotificationActionReceiver.intent(
            context, NotificationActionReceiver.ACTION_REPLY, conversationUuid, contactName,
        )
        val replyPi = PendingIntent.getBroadcast(
            context, ("reply$conversationUuid").hashCode(),
            replyIntent,
            // RemoteInput requires FLAG_MUTABLE on the receiving PendingIntent.
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The reply receiver reads the typed text under REPLY_KEY.
        val remote = RemoteInput.Builder(REPLY_KEY)
            .setLabel(context.getString(R.string.message_hint))
            .build()
        return NotificationCompat.Action.Builder(
            R.drawable.ic_notification, context.getString(R.string.notification_reply), replyPi,
        )
            .addRemoteInput(remote)
            .setAllowGeneratedReplies(true)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false) // reply inline; don't launch the app
            .build()
    }

    private fun markReadAction(context: Context, conversationUuid: String): NotificationCompat.Action {
        val intent = NotificationActionReceiver.intent(
            context, NotificationActionReceiver.ACTION_MARK_READ, conversationUuid, null,
        )
        val pi = PendingIntent.getBroadcast(
            context, ("read$conversationUuid").hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Action.Builder(
            R.drawable.ic_notification, context.getString(R.string.notification_mark_read), pi,
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()
    }
}
