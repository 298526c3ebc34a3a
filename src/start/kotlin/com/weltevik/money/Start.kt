/*
 * Runs the whole app once under Robolectric and prints what it did instead of asserting. It
 * registers CalendarProviderStandIn as the calendar provider, grants the permissions and serves
 * API data through ApiStandIn. It then loads the start page, links a token through the bridge and
 * waits for the sync. Next it picks Automatic in the native calendar chooser, syncs again and
 * prints the result, notifications and calendar events. The order matters: the token must be set
 * before the first sync, and the calendar choice before the second.
 */
package com.weltevik.money

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.weltevik.money.stubs.ApiStandIn
import com.weltevik.money.stubs.CalendarProviderStandIn
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app under Robolectric, with the API stand-in answering from the data file in the
 * system property api.data, plays the page's and the user's part and prints what the app did.
 * Run: mvn -B test -Dtest=Start [-Dapi.data=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication() // MoneyTrackerApp, created from the manifest
        // Without the property, the bundled data file is used.
        val data = File(System.getProperty("api.data") ?: "stubs/api-data.json")
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        // The user allows notifications and the calendar when asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // use closes the ApiStandIn when the run ends, even on failure.
        ApiStandIn(data).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The WebView is the content view's only child, because MainActivity calls
            // setContentView(web).
            val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // Runs the client's page callbacks, which set currentUrl; the bridge calls below need
            // that URL.
            shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            web.loadUrl(shadowOf(web).lastLoadedUrl)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            println("page loaded: ${activity.currentUrl}")

            val bridge = shadowOf(web).getJavascriptInterface("MTApp") as AppBridge
            // The token is the first key of the data file's top-level object.
            bridge.setToken(JSONObject(data.readText()).keys().next(), "Start")
            awaitSync(app)
            bridge.openAppSettings()
            // The calendar permissions are already granted, so the chooser list opens directly.
            ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.calendar)!!.performClick()
            // Row 1 is Automatic because row 0 is Off; selecting it also starts a sync.
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(1) // Automatic
            bridge.syncNow()
            awaitSync(app)

            println("last result: ${Prefs(app).lastResult} ${Prefs(app).lastSyncError.orEmpty()}")
            println("PhoneStatus.json: ${bridge.notifStatus()}")
            for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
                println("notification posted on ${n.channelId}: ${shadowOf(n).contentTitle} / ${shadowOf(n).contentText}")
            }
            println("notifications scheduled for later: ${Prefs(app).scheduledIds}")
            app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.TITLE, Events.DTSTART, Events.EVENT_TIMEZONE), null, null, null)!!.use {
                while (it.moveToNext()) println("calendar event: ${it.getString(0)} at ${Instant.ofEpochMilli(it.getLong(1))} (${it.getString(2)})")
            }
        }
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 s), and returns without failing if the work
     * never settles. An empty work list passes at once, because all() of nothing is true.
     */
    private fun awaitSync(app: android.content.Context) {
        val wm = WorkManager.getInstance(app)
        repeat(400) {
            // Done, or waiting to retry after a failed attempt.
            if (wm.getWorkInfosForUniqueWork(SyncWorker.NOW).get().all {
                    it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0)
                }) return
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
