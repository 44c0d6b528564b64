/*
 * Tests AppUpdater against the backend's app-version offer as the UI shows it. Only a newer
 * version is offered, and its download reports rising progress. Installing first sends the user to
 * allow unknown sources. A mandatory offer has no Later button, and a failed download shows an
 * error.
 */
package io.cytabex.app.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.cytabex.app.AppTestBase
import io.cytabex.app.R
import io.cytabex.stubs.AppVersion
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTestBase() {
    /**
     * Runs the check on the test thread, so any offer is already set when this returns.
     */
    private fun offer(version: AppVersion) {
        backend.appVersion = version
        runBlocking { AppUpdater.check(app) }
    }
    private fun click(label: Int) = compose.onNodeWithText(text(label)).performClick()
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    // MainActivity's own check at start must land before a test's check.
    @Before fun startCheckDone() = waitUntil { app.appScope.coroutineContext.job.children.none() }

    @Test fun offersNewerVersionDownloadsWithProgressAndInstalls() {
        offer(AppVersion(6, "2.3.0", null, false))
        // Version code 6 is not newer than the running build, shown as 2.3.0, so nothing is
        // offered.
        assertNull(AppUpdater.offered.value)
        offer(AppVersion(7, "2.4.0", "Faster inbox", false))
        waitForText(text(R.string.update_message, "2.4.0", "2.3.0"))
        waitForText("Faster inbox")
        val update = AppUpdater.offered.value!!
        val progress = mutableListOf<Float>()
        var file: File? = null
        app.appScope.launch { file = AppUpdater.download(app, update) { progress += it }.getOrThrow() }
        waitUntil { file != null }
        // The backend's APK body is 200 × 1024 = 204800 bytes.
        assertEquals(200 * 1024L, file!!.length())
        // A list unchanged by sorting means progress never went down, and it must end at 1,
        // complete.
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        click(R.string.update_now)
        waitForText(text(R.string.update_allow_install))
        click(R.string.update_allow_install)
        nextStarted()!!.let {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click(R.string.update_allow_install)
        nextStarted()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
            assertEquals("content://${app.packageName}.files/updates/cytabex-2.4.0.apk", it.dataString)
            // Masking keeps only the read-grant bit, so other flags on the intent don't affect the
            // check.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        click(R.string.update_later)
        waitUntil { AppUpdater.offered.value == null }
    }

    @Test fun mandatoryUpdateHasNoDismissAndFailedDownloadShowsError() {
        offer(AppVersion(8, "3.0.0", null, true))
        waitForText(text(R.string.update_message, "3.0.0", "2.3.0"))
        assertEquals(0, compose.onAllNodesWithText(text(R.string.update_later)).fetchSemanticsNodes().size)
        // The offer still names cytabex-3.0.0.apk, but the backend now serves only
        // cytabex-3.0.1.apk, so the download gets a 404.
        backend.appVersion = AppVersion(8, "3.0.1", null, true)
        click(R.string.update_now)
        waitForText(text(R.string.update_failed))
    }
}
