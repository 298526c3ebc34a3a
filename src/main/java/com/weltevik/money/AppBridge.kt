package com.weltevik.money

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * JavaScript bridge for the web app.
 * Every method validates the document origin first — on a foreign origin nothing
 * happens.
 */
class AppBridge(private val activity: MainActivity) {

    private val ctx: Context = activity.applicationContext
    private fun allowed(): Boolean = AppConfig.isAppUrl(activity.currentUrl)

    @JavascriptInterface fun version(): String = "1.0.3"
    @JavascriptInterface fun platform(): String = "android"

    /** Values cross the @JavascriptInterface return seam as primitives — "1"/"0". */
    @JavascriptInterface fun hasToken(): String =
        if (allowed() && TokenStore.hasToken(ctx)) "1" else "0"

    @JavascriptInterface
    fun setToken(token: String?, userLabel: String?) {
        if (!allowed()) return
        if (token == null || !TokenStore.isValidToken(token)) return
        val previous = TokenStore.token(ctx)
        TokenStore.set(ctx, token, userLabel)
        // Only a changed token clears hasSyncedOnce; sending the same token again keeps it.
        if (previous != token) Prefs(ctx).hasSyncedOnce = false
        SyncWorker.syncNow(ctx)
    }

    @JavascriptInterface
    fun clearToken() {
        if (!allowed()) return
        TokenStore.clear(ctx)
        Prefs(ctx).hasSyncedOnce = false
        Notifier.cancelScheduled(ctx)
    }

    /** Opens the app settings on the UI thread. */
    @JavascriptInterface
    fun openAppSettings() {
        if (!allowed()) return
        // Bridge calls arrive off the main thread, so UI work must be posted.
        activity.runOnUiThread { activity.openSettings() }
    }

    @JavascriptInterface
    fun syncNow() {
        if (!allowed() || !TokenStore.hasToken(ctx)) return
        val prefs = Prefs(ctx)
        val now = System.currentTimeMillis()
        // The range excludes negative gaps, so a clock set backwards never blocks syncing.
        // Example: last request at 10_000, now 24_999 is skipped, 25_000 proceeds.
        if (now - prefs.lastSyncRequestAt in 0L..14_999L) return  // 15s bridge debounce
        prefs.lastSyncRequestAt = now
        SyncWorker.syncNow(ctx)
    }

    /** Phone status as JSON, or "{}" on failure. */
    @JavascriptInterface
    fun notifStatus(): String {
        if (!allowed()) return "{}"
        return try { PhoneStatus.json(ctx) } catch (e: Exception) { "{}" }
    }
}
