package com.weltevik.money

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the permission and battery state that affects whether notifications
 * get delivered on this device, and opens the matching system settings.
 */
object PhoneStatus {

    /**
     * Notification permission state: "granted" if notifications can be posted,
     * "default" if the runtime permission is missing and was never asked for,
     * otherwise "denied".
     */
    fun permission(context: Context): String {
        // canPost covers both the runtime permission and the app switch; the rest only works out
        // which one blocks.
        if (Notifier.canPost(context)) return "granted"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Never asked -> default; asked + denied -> denied.
            return if (Prefs(context).notifAsked) "denied" else "default"
        }
        return "denied" // app-level/channel notifications off
    }

    /** True if the app is exempt from battery optimization (can always wake). */
    fun batteryUnrestricted(context: Context): Boolean {
        // No PowerManager, or a failing query, counts as unrestricted.
        val pm = context.getSystemService(PowerManager::class.java) ?: return true
        return try {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) { true }
    }

    val isSamsung: Boolean get() = Build.MANUFACTURER.equals("samsung", true)

    /**
     * Open the battery-optimization exemption prompt, falling back to the
     * app-details screen and then to the generic battery-optimization list.
     */
    fun requestUnrestricted(activity: Activity) {
        val pkg = activity.packageName
        // Tried in this order; startActivity throws when no screen handles an intent, and the
        // first one that opens ends the loop.
        val candidates = listOf(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$pkg")),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
        for (intent in candidates) {
            try { activity.startActivity(intent); return } catch (e: Exception) { /* next */ }
        }
    }

    /**
     * Open this app's notification settings directly. Fallback: app details,
     * never throw.
     */
    fun openNotificationSettings(activity: Activity) {
        val pkg = activity.packageName
        // The per-app notification settings screen exists only from API 26.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", pkg, null))
        }
        // Some devices have no screen for the first intent, so app details is tried next and any
        // second failure is swallowed.
        try { activity.startActivity(intent) } catch (e: Exception) {
            try { activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", pkg, null))) } catch (e2: Exception) { /* nothing else */ }
        }
    }

    /** Localized label for a recorded sync result code (see [Prefs.lastResult]). */
    fun resultText(context: Context, code: String): String = when (code) {
        "ok" -> context.getString(R.string.res_ok)
        "http-401" -> context.getString(R.string.res_401)
        "http-403" -> context.getString(R.string.res_403)
        "network" -> context.getString(R.string.res_network)
        "not-linked" -> context.getString(R.string.res_not_linked)
        "server" -> context.getString(R.string.res_server)
        else -> when {
            // Checked before the generic http- case, so every 5xx reads as a server error.
            // Example: "http-503" -> res_server, "http-404" -> res_http with "404".
            code.startsWith("http-5") -> context.getString(R.string.res_server)
            code.startsWith("http-") -> context.getString(R.string.res_http, code.removePrefix("http-"))
            code == "bad-response" -> context.getString(R.string.res_bad)
            else -> context.getString(R.string.res_error)
        }
    }

    /** Status summary as a JSON string. */
    @Throws(JSONException::class)
    fun json(context: Context): String {
        val prefs = Prefs(context)
        // lastSync reports the last attempt and lastOk the last success; they differ after a
        // failed sync.
        val attempt = prefs.lastAttemptAt
        val ok = prefs.lastSyncAt
        return JSONObject().apply {
            put("permission", permission(context))                   // granted|default|denied
            put("battery", if (batteryUnrestricted(context)) "unrestricted" else "optimized")
            // Times are epoch millis with 0 meaning never, sent as an empty string, otherwise as
            // an ISO-8601 UTC instant.
            put("lastSync", if (attempt > 0) Instant.ofEpochMilli(attempt).toString() else "")
            put("lastResult", prefs.lastResult)
            put("lastOk", if (ok > 0) Instant.ofEpochMilli(ok).toString() else "")
            put("linked", TokenStore.hasToken(context))
            put("samsung", isSamsung)
            put("version", "1.0.3")
        }.toString()
    }
}
