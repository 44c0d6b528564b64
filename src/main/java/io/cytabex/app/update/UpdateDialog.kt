package io.cytabex.app.update

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import io.cytabex.app.BuildConfig
import io.cytabex.app.R
import io.cytabex.app.ui.theme.ErrorRed
import io.cytabex.app.ui.theme.MutedText
import java.io.File
import kotlinx.coroutines.launch

/**
 * Download-and-install prompt. Dismiss is disabled once a download has started, and a mandatory
 * update cannot be dismissed at all.
 */
@Composable
fun UpdateDialog(update: AppUpdate) {
    val context = LocalContext.current
    // Scope is tied to this composition, so the download is cancelled if the dialog leaves the
    // screen.
    val scope = rememberCoroutineScope()

    // Null means no download in flight. Non-null blocks dismissal and the confirm button, and
    // shows the bar.
    var progress by remember { mutableStateOf<Float?>(null) }
    // Once set, the confirm button switches from downloading to installing.
    var downloaded by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (progress == null) AppUpdater.dismiss() },
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column {
                Text(stringResource(R.string.update_message, update.version, BuildConfig.VERSION_NAME))
                update.notes?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = MutedText)
                }
                progress?.let {
                    Spacer(Modifier.height(14.dp))
                    LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth())
                }
                // Shown while installing the downloaded file still needs the install-sources permission.
                if (downloaded != null && AppUpdater.needsInstallPermission(context)) {
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.update_permission_hint), color = MutedText)
                }
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = ErrorRed)
                }
            }
        },
        confirmButton = {
            val done = downloaded
            TextButton(
                onClick = {
                    if (done != null) {
                        // Re-check every press: the user may have granted the install-sources
                        // permission while this dialog was up, which needs no recomposition.
                        if (AppUpdater.needsInstallPermission(context)) {
                            AppUpdater.openInstallPermissionSettings(context)
                        } else {
                            AppUpdater.install(context, done)
                        }
                    } else {
                        // Clears the previous failure's message before retrying.
                        error = null
                        // Set before launching so the confirm button disables at once and a second
                        // press cannot start a parallel download.
                        progress = 0f
                        scope.launch {
                            // On success the file is kept and error becomes null; on failure
                            // downloaded is cleared and its message (else update_failed) is shown. Either way
                            // progress returns to null, re-enabling the button so a failed
                            // download can be retried.
                            error = AppUpdater.download(context, update) { progress = it }?.also {
                                downloaded = it.getOrNull()
                                progress = null
                            }?.exceptionOrNull()?.let { it.message ?: context.getString(R.string.update_failed) }
                        }
                    }
                },
                enabled = progress == null || done != null,
            ) {
                Text(
                    stringResource(
                        when {
                            done == null -> R.string.update_now
                            AppUpdater.needsInstallPermission(context) -> R.string.update_allow_install
                            else -> R.string.update_install
                        }
                    )
                )
            }
        },
        dismissButton = if (update.mandatory) {
            // A null slot means no dismiss button is drawn.
            null
        } else {
            {
                // Disabled during a download, matching onDismissRequest.
                TextButton(onClick = AppUpdater::dismiss, enabled = progress == null) {
                    Text(stringResource(R.string.update_later))
                }
            }
        },
        // Mandatory updates cannot be escaped via the system Back gesture either.
        properties = DialogProperties(
            dismissOnBackPress = !update.mandatory,
            dismissOnClickOutside = !update.mandatory,
        ),
    )
}
