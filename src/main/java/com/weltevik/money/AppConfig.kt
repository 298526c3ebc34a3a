/*
 * Holds the app's fixed URLs and decides whether a URL belongs to the app origin. isAppUrl parses
 * a string and passes it to isAppUri, which accepts only https on this exact host with no port or
 * port 443. Null, empty or unparsable input gives false.
 */
package com.weltevik.money

import android.net.Uri

object AppConfig {
    const val ORIGIN = "https://money.app.example"
    const val HOST = "money.app.example"
    const val START_URL = "https://money.app.example/index.php"
    const val API_URL = "https://money.app.example/app-api.php?v=1"
    const val NOTIFY_URL = "https://money.app.example/notify.php"
    const val DELETE_ACCOUNT_URL = "https://money.app.example/delete-account"
    const val OFFLINE_URL = "file:///android_asset/offline.html"
    const val RETRY_URL = "mtapp://retry"

    /** Strict origin match: https + app host + port 443/default. */
    fun isAppUri(uri: Uri?): Boolean {
        if (uri == null) return false
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        if (!HOST.equals(uri.host, ignoreCase = true)) return false
        // -1 means the URI names no explicit port, so the https default applies.
        val p = uri.port
        return p == -1 || p == 443
    }

    fun isAppUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try { isAppUri(Uri.parse(url)) } catch (e: Exception) { false }
    }
}
