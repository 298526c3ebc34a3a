/*
 * Robolectric tests for two things: the settings dialog that the web page opens through its
 * JavaScript bridge, and the chain of prompts that MainActivity shows across launches. Before each
 * test, setUp resets the app and stores a token with a label. Started activities are read through
 * started(), which drains the shadow application's queue, so each call sees only what was launched
 * since the previous call. The prompt test depends on order: each launch relies on what earlier
 * launches, permission results and Prefs flags left behind.
 */
package com.weltevik.money

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.provider.Settings
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() {
        resetApp()
        TokenStore.set(app, TOKEN, "Ann's phone")
    }

    @Test fun dialogShowsStatusAndItsActionsWork() {
        // Seeds a failed attempt so the status text has a result and an error message to show;
        // http-503 is expected to appear as "Server error".
        Prefs(app).apply { lastResult = "http-503"; lastAttemptAt = 1; lastSyncError = "boom" }
        val activity = openActivity()
        (shadowOf(activity.web()).getJavascriptInterface("MTApp") as AppBridge).openAppSettings()
        // Looks views up in whichever dialog was shown last; the !! makes a missing id fail the
        // test at once.
        val view = { id: Int -> ShadowDialog.getLatestDialog().findViewById<TextView>(id)!! }
        val status = view(R.id.status).text.toString()
        assertTrue(status, status.contains("Linked: Ann's phone") && status.contains("Server error") &&
            status.contains("boom") && status.contains("Phone calendar: off"))

        // POST_NOTIFICATIONS is not granted yet, so the test button must fall back to the failure
        // toast.
        view(R.id.test).performClick()
        assertEquals(app.getString(R.string.test_notif_failed), ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        view(R.id.test).performClick()
        // single() fails on zero or several notifications, so exactly one test notification is
        // posted, on channel mt_test.
        assertEquals("mt_test", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().channelId)

        // Drains the queue so that only the two intents from the clicks below are compared.
        started()
        view(R.id.notif).performClick()
        view(R.id.battery).performClick()
        assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), started())
    }

    /** Actions of the activities started since the last call, oldest first. */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList().reversed()

    @Test fun promptsComeOneAtATimeAndOnlyOnce() {
        // Runtime permission requests go out as this activity action, so they show up in started()
        // like any other launch.
        val ask = "android.content.pm.action.REQUEST_PERMISSIONS"
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf(ask), started())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first.get()).lastRequestedPermission.requestedPermissions.toList())
        // Pausing and resuming without an answer must not start a second prompt.
        first.pause().resume()
        assertEquals(emptyList<String>(), started())

        // Denied: offered once more at the next launch; then the battery exemption.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The permission was never granted, so the second launch asks again.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(second.get()).lastRequestedPermission.requestedPermissions[0])
        second.pause().resume()
        // The queue now holds this launch's permission request and, from the resume, the
        // battery-exemption request.
        assertEquals(listOf(ask, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), started())

        // After the first sync: the calendar chooser, once its permissions are granted.
        Prefs(app).hasSyncedOnce = true
        val third = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(ask), started())
        val calendar = shadowOf(third).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_CALENDAR in calendar.requestedPermissions)
        // Grants every requested permission and then reports two grants (0 each) to the activity;
        // this assumes exactly two permissions were requested.
        shadowOf(app).grantPermissions(*calendar.requestedPermissions)
        third.onRequestPermissionsResult(calendar.requestCode, calendar.requestedPermissions, intArrayOf(0, 0))
        val shown = ShadowAlertDialog.getLatestDialog()
        val chooser = shadowOf(shown as AlertDialog)
        // Item order matters: index 2 below selects the new phone-only calendar.
        assertEquals(listOf("Off", "Automatic", "New phone-only calendar"), chooser.items.map { it.toString() })
        chooser.clickOnItem(2)
        assertEquals(Prefs.CAL_ON to Prefs.CAL_NEW_LOCAL, Prefs(app).calChoice to Prefs(app).calendarId)
        // Choosing a calendar queues one unique sync named SyncWorker.NOW.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.NOW).get().size)

        // A fourth launch must start nothing and show no new dialog; the chooser is still the
        // latest dialog.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(emptyList<String>(), started())
        assertSame(shown, ShadowAlertDialog.getLatestDialog())
    }
}
