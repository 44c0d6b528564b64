package io.cytabex.app.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.SystemClock

/** Re-alerts an unread conversation after the chosen interval, through an alarm per conversation. */
object UnreadReminders {
    /** Minutes; 0 turns reminders off. */
    val intervalChoices = listOf(0, 5, 15, 30, 60)

    private const val PREFS = "cytabex_reminders"
    private const val KEY_MINUTES = "interval_minutes"

    fun intervalMinutes(context: Context): Int = prefs(context).getInt(KEY_MINUTES, 15)

    fun setIntervalMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_MINUTES, minutes).apply()
    }

    /** Setting the same PendingIntent again replaces the conversation's pending alarm. */
    fun schedule(context: Context, conversationUuid: String, contactName: String, attempt: Int) {
        val minutes = intervalMinutes(context)
        if (minutes == 0) return
        context.getSystemService(AlarmManager::class.java).set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + minutes * 60_000L,
            pendingIntent(context, conversationUuid, contactName, attempt, PendingIntent.FLAG_UPDATE_CURRENT)!!,
        )
    }

    fun cancel(context: Context, conversationUuid: String) {
        // FLAG_NO_CREATE gives null when nothing is pending.
        pendingIntent(context, conversationUuid, null, 1, PendingIntent.FLAG_NO_CREATE)?.let {
            context.getSystemService(AlarmManager::class.java).cancel(it)
            it.cancel()
        }
    }

    private fun pendingIntent(
        context: Context,
        conversationUuid: String,
        contactName: String?,
        attempt: Int,
        flag: Int,
    ): PendingIntent? = PendingIntent.getBroadcast(
        context, ("remind$conversationUuid").hashCode(),
        NotificationActionReceiver.intent(
            context, NotificationActionReceiver.ACTION_REMIND, conversationUuid, contactName,
        ).putExtra("attempt", attempt),
        PendingIntent.FLAG_IMMUTABLE or flag,
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
