package io.cytabex.app.ui.common

import android.content.Context
import io.cytabex.app.R
import io.cytabex.app.data.ApiException
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The text a failure shows: the server's message, a lost session, or a lost connection. */
fun userMessage(error: Throwable, context: Context): String = when {
    error is ApiException && error.status == 401 -> context.getString(R.string.session_expired)
    error is ApiException -> error.message.orEmpty()
    error is IOException -> context.getString(R.string.connection_error)
    else -> error.message ?: context.getString(R.string.connection_error)
}

/** Today's times as a clock time, yesterday's as "Yesterday", older ones as a short date. */
fun formatListTime(context: Context, time: Instant?): String {
    if (time == null) return ""
    val zone = ZoneId.systemDefault()
    val date = time.atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    return when (date) {
        today -> DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(time.atZone(zone))
        today.minusDays(1) -> context.getString(R.string.yesterday)
        else -> DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(date)
    }
}
