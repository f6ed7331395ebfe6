/*
 * Tests the update check, started from the App Updates screen and by AppUpdateWorker, with release
 * files served by ReleaseServer. use closes each server once its check is done. A fresh
 * AppUpdateRepository reads the same state that the screen's check wrote, so each test reads
 * results back through new repositories.
 */
package com.GQ.PineapplePeps.updates

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.ReleaseServer
import com.GQ.PineapplePeps.data.repository.AppUpdateRepository
import com.GQ.PineapplePeps.data.repository.AppUpdateState
import com.GQ.PineapplePeps.worker.AppUpdateWorker
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun openAppUpdates() {
        compose.onNodeWithText("Continue locally").performClick()
        compose.onNodeWithText("Manage").performClick()
        compose.onNodeWithText("App Updates").performScrollTo().performClick()
    }

    /**
     * The click runs the check, and this repository only reads the state. The wait ends once
     * checking is false and done accepts the state, or fails after ten seconds.
     */
    private fun checkNow(done: (AppUpdateState) -> Boolean) {
        val updates = AppUpdateRepository(app)
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        // The check resumes on the main looper once the release file is read.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            updates.state.value.let { !it.checking && done(it) }
        }
    }

    /**
     * release(52) gives versionName "4.52" and versionCode 52, which the second test expects to be
     * reported as up to date.
     */
    private fun release(versionCode: Int) =
        """{"latest": {"versionName": "4.$versionCode", "versionCode": $versionCode, "notes": ["Fixes"]}}"""

    @Test fun newerReleaseShowsTheCardNotifiesOnceAndLaterHidesTheBannerForADay() {
        // The permission is granted before the check so the notification can be posted; exactly
        // one is expected.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReleaseServer().use {
            openAppUpdates()
            checkNow { it.latestRelease != null }
        }
        compose.onNodeWithText("UPDATE AVAILABLE").assertExists()
        compose.onNodeWithText("PineapplePeps 4.10.0 is available").assertExists()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notifications.size)

        // The banner text disappears at once. The stored snooze is then checked 23 and 25 hours
        // ahead, so it must last a day within that window.
        compose.onNodeWithText("Remind me later").performScrollTo().performClick()
        compose.onNodeWithText("PineapplePeps 4.10.0 is available").assertDoesNotExist()
        val state = AppUpdateRepository(app).state.value
        val now = System.currentTimeMillis()
        assertFalse(state.shouldShowBanner(53, now + TimeUnit.HOURS.toMillis(23)))
        assertTrue(state.shouldShowBanner(53, now + TimeUnit.HOURS.toMillis(25)))
    }

    @Test fun unreachableServerShowsTheErrorAndAnOlderReleaseIsUpToDate() {
        openAppUpdates()
        // The build points the check at a port where nothing listens.
        checkNow { it.errorMessage != null }
        compose.onNodeWithText("Could not reach the update service", substring = true).assertExists()

        // The same screen recovers: a successful check clears errorMessage, and an older release
        // shows "up to date" without the card.
        ReleaseServer(release(52)).use { checkNow { it.errorMessage == null } }
        compose.onNodeWithText("You're up to date").assertExists()
        compose.onNodeWithText("UPDATE AVAILABLE").assertDoesNotExist()
    }

    @Test fun workerRunByWorkManagerStoresTheCheckTime() {
        val updates = AppUpdateRepository(app)
        assertEquals(0L, updates.state.value.lastCheckedMs)
        ReleaseServer().use {
            val request = OneTimeWorkRequestBuilder<AppUpdateWorker>().build()
            val workManager = WorkManager.getInstance(app)
            // The enqueue result only confirms the request was accepted. The loop then idles the
            // main looper until WorkManager reports SUCCEEDED, or fails after 20 seconds.
            workManager.enqueue(request).result.get(10, TimeUnit.SECONDS)
            compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idle()
                workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED
            }
        }
        // WorkManager outlives a test in this process, so its worker may hold an earlier test's
        // context: the stored time is read back through the state every repository shares.
        assertTrue(updates.state.value.lastCheckedMs > 0L)
    }
}
