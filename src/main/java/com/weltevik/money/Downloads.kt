/*
 * Turns a WebView download into a DownloadManager job. build picks a file name from the
 * Content-Disposition header, trying the RFC 5987 form first, then the plain form, then URLUtil's
 * guess from the URL. It sanitizes that name and derives a MIME type from it. enqueue then sends
 * the request with the WebView's cookies and user agent, and shows a toast on start or on failure.
 */
package com.weltevik.money

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import java.net.URLDecoder

/** Builds and enqueues file downloads through DownloadManager. */
object Downloads {
    data class Request(
        val url: String,
        val userAgent: String,
        val fileName: String,
        val mime: String,
    )

    /** Content-Disposition filename patterns (RFC 5987 form and plain form). */
    private val CD_STAR = Regex("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)", RegexOption.IGNORE_CASE)
    private val CD_PLAIN = Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)

    fun build(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?): Request {
        val name = sanitize(fileName(url, contentDisposition, mimeType))
        return Request(url, userAgent ?: "", name, mimeFor(name, mimeType))
    }

    private fun fileName(url: String, cd: String?, mime: String?): String {
        if (!cd.isNullOrBlank()) {
            CD_STAR.find(cd)?.let {
                try {
                    // Percent-decodes the encoded value. A malformed escape throws, which drops
                    // through to the plain form.
                    return URLDecoder.decode(it.groupValues[1].trim(), "UTF-8")
                } catch (e: Exception) {
                    // fall through to the plain filename form
                }
            }
            // An empty plain match is skipped, so URLUtil still gets to guess.
            CD_PLAIN.find(cd)?.let { val plain = it.groupValues[1].trim(); if (plain.isNotEmpty()) return plain }
        }
        return URLUtil.guessFileName(url, cd, mime)
    }

    /** Replace path and control characters, trim surrounding dots; cap at 120 chars. */
    private fun sanitize(name: String): String {
        // For example, "../report:v2.csv" becomes ".._report_v2.csv" and then "_report_v2.csv"
        // once the leading dots are trimmed.
        var s = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.')
        // A name made only of dots or whitespace ends up empty, so a fixed fallback name is used.
        if (s.isEmpty()) s = "download"
        return s.take(120)
    }

    private fun mimeFor(name: String, given: String?): String {
        // Drops parameters and normalizes case, so "Text/CSV; charset=utf-8" gives "text/csv".
        val g = given?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        // Generic binary types count as missing, so the file extension decides instead.
        if (g.isNotEmpty() && g != "application/octet-stream" && g != "application/force-download") return g
        return when (name.substringAfterLast('.', "").lowercase()) {
            "ics" -> "text/calendar"
            "csv" -> "text/csv"
            "pdf" -> "application/pdf"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
        }
    }

    /** Enqueue into DownloadManager; cookies are forwarded (CookieManager header). */
    fun enqueue(context: Context, r: Request, publicDir: Boolean) {
        try {
            val request = DownloadManager.Request(Uri.parse(r.url))
            request.setMimeType(r.mime)
            request.setTitle(r.fileName)
            request.setDescription(context.getString(R.string.app_name))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Forwards the WebView session cookies so the server sees the same login. The header
            // is skipped when there are none.
            CookieManager.getInstance().getCookie(r.url)?.let { request.addRequestHeader("Cookie", it) }
            if (r.userAgent.isNotEmpty()) request.addRequestHeader("User-Agent", r.userAgent)
            // Chooses between the shared Downloads folder and the app-specific external files
            // folder.
            if (publicDir) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, r.fileName)
            } else {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, r.fileName)
            }
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(context, context.getString(R.string.download_started, r.fileName), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show()
        }
    }
}
