/*
 * Performs one authenticated GET against the configured API URL and turns the reply into an
 * ApiResult. fetch opens the connection, reads the body through readBody under a size cap, maps
 * 401 to Unauthorized and other non-200 codes to Failed, and hands 200 bodies to parse. parse
 * checks the ok flag, picks a time zone from the tz field, and builds notification and calendar
 * lists, skipping entries whose times or ids cannot be read. Network and other exceptions become
 * Failed results tagged "network" or "error", and the connection is disconnected in the finally
 * block.
 */
package com.weltevik.money

import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal HTTP client for the Money Tracker app API (pure java.net, no deps).
 * Auth: Authorization: Bearer <token>. Any 401 is reported as Unauthorized.
 */
object ApiClient {
    private const val TAG = "ApiClient"
    private const val TIMEOUT_MS = 15000
    /**
     * Applied in readBody to the running byte total; going over it throws, and fetch's generic
     * catch turns that into a Failed result tagged "error".
     */
    private const val MAX_BODY = 4 * 1024 * 1024   // 4 MB safety cap

    fun fetch(token: String): ApiResult {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(AppConfig.API_URL)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Redirects are not followed, so a 3xx reply arrives as its own code and becomes
                // Failed "http-3xx".
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent",
                    "MoneyTrackerApp/1.0.3 (Android ${Build.VERSION.RELEASE})")
            }

            val code = conn.responseCode
            // Error codes carry their body on errorStream, which may be null; readBody returns ""
            // in that case.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = readBody(stream)

            when {
                code == 401 -> ApiResult.Unauthorized
                // 2xx codes other than 200 also land here; for example, 204 gives Failed
                // "http-204".
                code != 200 -> ApiResult.Failed("HTTP $code", "http-$code")
                else -> parse(body)
            }
        } catch (e: IOException) {
            Log.w(TAG, "Sync request failed", e)
            ApiResult.Failed("No connection (${e.javaClass.simpleName})", "network")
        } catch (e: Exception) {
            Log.w(TAG, "Sync request failed", e)
            // Builds "Name: message", or just the class name when the message is null.
            ApiResult.Failed("${e.javaClass.simpleName}${e.message?.let { ": $it" }.orEmpty()}", "error")
        } finally {
            // Runs on every path, including the early returns inside parse.
            conn?.disconnect()
        }
    }

    private fun readBody(stream: InputStream?): String {
        if (stream == null) return ""
        stream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Checked before writing, so no more than MAX_BODY bytes are kept; the chunk that
                // pushes the total past 4,194,304 throws instead.
                if (total > MAX_BODY) throw IllegalStateException("Response too large")
                out.write(buf, 0, n)
            }
            return out.toString("UTF-8")
        }
    }

    private fun parse(body: String): ApiResult {
        val json = try { JSONObject(body) } catch (_: Exception) {
            return ApiResult.Failed("Bad response", "bad-response")
        }
        if (!json.optBoolean("ok", false)) {
            // A server-side "token" error maps to the same Unauthorized result as HTTP 401.
            return if (json.optString("error") == "token") ApiResult.Unauthorized
            else ApiResult.Failed(json.optString("error", "Server error"), "server")
        }

        // Times without an offset are read in the server's zone;
        // fall back to the device zone when it is missing or invalid.
        val tzName = json.optString("tz", "")
        // A name that ZoneId.of rejects makes it throw, and the catch falls back to the device
        // zone.
        val zone: ZoneId = try {
            if (tzName.isNotEmpty()) ZoneId.of(tzName) else ZoneId.systemDefault()
        } catch (_: Exception) { ZoneId.systemDefault() }

        val notifications = mutableListOf<ApiNotification>()
        json.optJSONArray("notifications")?.let { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                // An entry without a parseable show_from or show_until, or without an id, is
                // dropped on its own rather than failing the whole result.
                val start = parseTime(n.optString("show_from", ""), zone) ?: continue
                val end = parseTime(n.optString("show_until", ""), zone) ?: continue
                val id = n.optString("id", "")
                if (id.isEmpty()) continue
                notifications += ApiNotification(
                    id = id.take(200),
                    kind = n.optString("kind", "other"),
                    title = n.optString("title", "Money Tracker"),
                    body = n.optString("body", ""),
                    url = n.optString("url", "").let { if (AppConfig.isAppUrl(it)) it else AppConfig.START_URL },
                    showFrom = start,
                    showUntil = end,
                )
            }
        }

        val calendar = mutableListOf<ApiEvent>()
        json.optJSONArray("calendar")?.let { arr ->
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val start = parseTime(e.optString("start", ""), zone) ?: continue
                // An end that is missing, unreadable, or not after start becomes start plus
                // 1,800,000 ms; for example, a start of 09:00 with an end of 09:00 gives 09:30.
                val end = parseTime(e.optString("end", ""), zone)
                    ?.takeIf { it > start } ?: (start + 30 * 60 * 1000L) // fallback: 30 min block
                val uid = e.optString("uid", "")
                if (uid.isEmpty()) continue
                calendar += ApiEvent(
                    uid = uid.take(200),
                    title = e.optString("title", "Money Tracker"),
                    start = start,
                    end = end,
                    description = e.optString("description", ""),
                    url = e.optString("url", "").let { if (AppConfig.isAppUrl(it)) it else AppConfig.START_URL },
                    reminders = parseReminders(e.optJSONArray("reminders")),
                )
            }
        }

        return ApiResult.Ok(ApiData(
            user = json.optString("user", "").ifBlank { null },
            currency = json.optString("currency", "").ifBlank { null },
            tz = if (isValidZone(tzName)) tzName else zone.id,
            gcalConnected = json.optBoolean("gcal_connected", false),
            inboxUnread = json.optInt("inbox_unread", 0).coerceAtLeast(0),
            notifications = notifications,
            calendar = calendar,
        ))
    }

    private fun isValidZone(name: String): Boolean =
        name.isNotEmpty() && try { ZoneId.of(name); true } catch (_: Exception) { false }

    /**
     * Tries an offset-bearing ISO value first, which is converted as written. Next it tries a bare
     * local date-time, which is placed in zone. Blank or other input returns null.
     */
    fun parseTime(s: String, zone: ZoneId): Long? {
        if (s.isBlank()) return null
        // Preferred: ISO-8601 with offset.
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {}
        // Tolerant: local datetime without offset, interpreted in the given zone.
        try { return LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli() } catch (_: Exception) {}
        return null
    }

    // Minutes-before-start offsets: non-negative, at most 40320 (four weeks),
    // deduplicated. Defaults to [1440, 0] when the field is absent.
    private fun parseReminders(arr: JSONArray?): List<Int> {
        if (arr == null) return listOf(1440, 0)
        val out = mutableListOf<Int>()
        for (i in 0 until arr.length()) {
            // Non-integer entries read as -1 and are skipped along with out-of-range values; for
            // example, [60, 60, -5, 50000] yields [60]. An empty array yields an empty list, not
            // the default.
            val v = arr.optInt(i, -1)
            if (v in 0..40320 && !out.contains(v)) out += v
        }
        return out
    }
}
