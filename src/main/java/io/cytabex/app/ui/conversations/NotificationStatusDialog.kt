/*
 * Builds a notification settings dialog that reads push state from PushRegistrar and the reminder
 * interval from UnreadReminders, then shows status, permission, reminder chips, token and test
 * results in one column. Status and token are collected as lifecycle-aware state, so the dialog
 * recomposes when the registrar publishes new values. Choosing a chip writes the interval straight
 * through to UnreadReminders and also updates a local copy, so the highlight follows at once. The
 * test push runs in a coroutine and reports back through a callback into local state, and the
 * retry button calls register again.
 */
package io.cytabex.app.ui.conversations

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cytabex.app.CytaBexApp
import io.cytabex.app.R
import io.cytabex.app.push.PushRegistrar
import io.cytabex.app.push.PushStatus
import io.cytabex.app.push.UnreadReminders
import io.cytabex.app.ui.theme.ErrorRed
import io.cytabex.app.ui.theme.MutedText
import kotlinx.coroutines.launch

/**
 * Shows the push registration status, the notification permission state,
 * the unread reminder interval and the push token, and lets you run a test push.
 */
@Composable
fun NotificationStatusDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = CytaBexApp.from(context)
    // The scope belongs to this composition, so a test push still running is cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val status by PushRegistrar.status.collectAsStateWithLifecycle()
    // Read by a plain call on each recomposition, not observed, so it reflects the permission as
    // of the latest recomposition.
    val granted = PushRegistrar.notificationsAllowed(context)
    val token by PushRegistrar.token.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // Null means there is nothing to show, and the test row stays hidden until the callback sets a
    // message.
    var testResult by remember { mutableStateOf<String?>(null) }
    // Seeded once from the stored interval, then kept in step by the chip click handler.
    var reminderMinutes by remember { mutableStateOf(UnreadReminders.intervalMinutes(context)) }

    // Unknown and Registering share one message. For Failed, a step of "firebase" selects the
    // Firebase message, and any other step selects the server message, each formatted with the
    // failure reason.
    val statusText = when (val s = status) {
        PushStatus.Unknown, PushStatus.Registering -> stringResource(R.string.push_status_registering)
        PushStatus.Registered -> stringResource(R.string.push_status_registered)
        PushStatus.NotConfigured -> stringResource(R.string.push_status_not_configured)
        is PushStatus.Failed -> stringResource(
            if (s.step == "firebase") R.string.push_status_firebase_failed
            else R.string.push_status_server_failed,
            s.reason,
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.notifications)) },
        text = {
            Column {
                // Only a Failed status turns the line red.
                Text(
                    statusText,
                    color = if (status is PushStatus.Failed) ErrorRed
                    else MaterialTheme.colorScheme.onSurface,
                )
                // Shown only while notifications are not allowed, offering a shortcut to the
                // system settings page.
                if (!granted) {
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.push_permission_denied), color = ErrorRed)
                    // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the local
                    // context is not an Activity. EXTRA_APP_PACKAGE points the page at this app.
                    TextButton(onClick = {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(
                                Settings.EXTRA_APP_PACKAGE,
                                context.packageName,
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }) { Text(stringResource(R.string.open_settings)) }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    stringResource(R.string.reminder_title),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.reminder_description),
                    color = MutedText,
                    fontSize = 13.sp,
                )
                // Scrolls sideways so every interval chip stays reachable on narrow screens.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // 0 is labelled as off and 60 as one hour. Every other choice shows its
                    // minute count.
                    UnreadReminders.intervalChoices.forEach { minutes ->
                        FilterChip(
                            selected = reminderMinutes == minutes,
                            onClick = {
                                reminderMinutes = minutes
                                UnreadReminders.setIntervalMinutes(context, minutes)
                            },
                            label = {
                                Text(
                                    when (minutes) {
                                        0 -> stringResource(R.string.reminder_off)
                                        60 -> stringResource(R.string.reminder_one_hour)
                                        else -> stringResource(R.string.reminder_minutes, minutes)
                                    },
                                )
                            },
                        )
                    }
                }
                // The token block appears only after the registrar has published a token.
                token?.let { value ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.push_token_label),
                        color = MutedText,
                        fontSize = 12.sp,
                    )
                    // Lets the user select the token by hand as well as copy it with the button
                    // below.
                    SelectionContainer {
                        Text(value, fontSize = 12.sp)
                    }
                    // Copies the full token text to the clipboard and confirms with a short toast.
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(value))
                        Toast.makeText(context, R.string.push_token_copied, Toast.LENGTH_SHORT).show()
                    }) { Text(stringResource(R.string.push_token_copy)) }
                }
                // Shows whatever text runPushTest last passed to its callback. The confirm button
                // clears it before each run, so an old result never sits beside a new run.
                testResult?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = MutedText)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    testResult = null
                    scope.launch { runPushTest(app, context) { result -> testResult = result } }
                },
                enabled = status == PushStatus.Registered,
            ) { Text(stringResource(R.string.push_send_test)) }
        },
        dismissButton = {
            TextButton(onClick = { PushRegistrar.register(context) }) {
                // This dismiss-slot button re-runs registration instead of closing. The dialog
                // closes only through onDismissRequest.
                Text(stringResource(R.string.retry))
            }
        },
    )
}
