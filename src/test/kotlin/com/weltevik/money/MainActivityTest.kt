/*
 * Tests MainActivity under Robolectric with a fresh WorkManager for each test. It covers the start
 * page and bridge setup, URL extras from a notification tap and new intents, link handling, the
 * offline page and retry, downloads, and the rules AppBridge enforces.
 */
package com.weltevik.money

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = resetApp()

    /**
     * The last URL passed to the WebView's loadUrl.
     */
    private fun loaded(activity: MainActivity) = shadowOf(activity.web()).lastLoadedUrl

    @Test fun showsTheWebAppWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AppConfig.START_URL, loaded(activity))
        assertTrue(shadowOf(activity.web()).getJavascriptInterface("MTApp") is AppBridge)
        assertTrue(activity.web().settings.javaScriptEnabled)
    }

    @Test fun notificationTapOpensItsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(Notifier.postTest(app))
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals(AppConfig.NOTIFY_URL, loaded(activity.get()))

        // An extra that isAppUrl rejects leaves the page unchanged, while an app URL is loaded.
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_URL, "https://evil.example/x"))
        assertEquals(AppConfig.NOTIFY_URL, loaded(activity.get()))
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_URL, AppConfig.ORIGIN + "/bills/7"))
        assertEquals(AppConfig.ORIGIN + "/bills/7", loaded(activity.get()))

        val foreign = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, "http://money.app.example/x")
        // A launch extra that isAppUrl rejects falls back to START_URL.
        assertEquals(AppConfig.START_URL, loaded(Robolectric.buildActivity(MainActivity::class.java, foreign).setup().get()))
    }

    @Test fun linksOfflinePageRetryAndDownloads() {
        val activity = openActivity(AppConfig.ORIGIN + "/budget")
        val client = shadowOf(activity.web()).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), AppConfig.ORIGIN + "/goals"))
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), "https://bank.example/pay"))
        val out = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://bank.example/pay", out.action to out.dataString)

        // A main-frame error shows the offline page, and the retry URL then reloads /budget.
        client.onReceivedError(activity.web(), -2, "offline", AppConfig.ORIGIN + "/budget")
        assertEquals(AppConfig.OFFLINE_URL, loaded(activity))
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), AppConfig.RETRY_URL))
        assertEquals(AppConfig.ORIGIN + "/budget", loaded(activity))

        // A file name holding "../" with an octet-stream type is expected to come out as "_report
        // 2026.csv" with type text/csv.
        shadowOf(activity.web()).downloadListener.onDownloadStart(AppConfig.ORIGIN + "/export?id=3", "UA",
            "attachment; filename=\"../report 2026.csv\"", "application/octet-stream", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals("_report 2026.csv" to "text/csv", request.title.toString() to request.mimeType.toString())
    }

    @Test fun bridgeRules() {
        val activity = openActivity()
        val bridge = shadowOf(activity.web()).getJavascriptInterface("MTApp") as AppBridge
        val nowSyncs = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.NOW).get().size }

        // A malformed token is refused; setting the same valid token again keeps hasSyncedOnce.
        bridge.setToken("not-a-token", "x")
        assertEquals("0", bridge.hasToken())
        bridge.setToken(TOKEN, "phone")
        assertEquals("1", bridge.hasToken())
        Prefs(app).hasSyncedOnce = true
        bridge.setToken(TOKEN, "phone")
        assertTrue(Prefs(app).hasSyncedOnce)
        val status = JSONObject(bridge.notifStatus())
        assertEquals(listOf("default", true, "1.0.3"), listOf(status["permission"], status["linked"], status["version"]))
        assertTrue(status.has("battery") && status.has("lastSync") && status.has("lastOk") && status.has("lastResult"))

        // syncNow: at most one request in 15 s.
        val before = nowSyncs()
        bridge.syncNow()
        bridge.syncNow()
        assertEquals(before + 1, nowSyncs())
        Prefs(app).lastSyncRequestAt -= 15_000
        bridge.syncNow()
        assertEquals(before + 2, nowSyncs())

        // On a foreign page every call refuses.
        activity.currentUrl = "https://evil.example/"
        bridge.syncNow()
        bridge.openAppSettings()
        bridge.clearToken()
        assertEquals(before + 2, nowSyncs())
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())
        assertEquals("0" to "{}", bridge.hasToken() to bridge.notifStatus())
        assertTrue(TokenStore.hasToken(app))
        // Back on an app page, clearToken removes the token and resets hasSyncedOnce to false.
        activity.currentUrl = AppConfig.START_URL
        bridge.clearToken()
        assertFalse(TokenStore.hasToken(app))
        assertSame(false, Prefs(app).hasSyncedOnce)
    }
}
