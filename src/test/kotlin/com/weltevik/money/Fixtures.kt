package com.weltevik.money

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"

val app: Application get() = RuntimeEnvironment.getApplication()

/** A fresh, synchronous WorkManager and token store for each test. */
fun resetApp() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    TokenStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(TokenStore, null)
}

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

fun notification(id: String, from: Long, until: Long, kind: String = "due") = JSONObject()
    .put("id", id).put("kind", kind).put("title", "T $id").put("body", "B $id")
    .put("url", AppConfig.ORIGIN + "/bills/$id").put("show_from", iso(from)).put("show_until", iso(until))

fun event(uid: String, start: Long, title: String = "Bill $uid") = JSONObject()
    .put("uid", uid).put("title", title).put("start", iso(start)).put("end", iso(start + 3_600_000))
    .put("reminders", JSONArray(listOf(1440, 0)))

/** Writes the stand-in's data file: one record for [TOKEN]. */
fun File.record(notifications: List<JSONObject> = emptyList(), calendar: List<JSONObject> = emptyList(), tz: String = "Europe/Amsterdam") =
    writeText(JSONObject().put(TOKEN, JSONObject().put("user", "Ann").put("tz", tz)
        .put("notifications", JSONArray(notifications)).put("calendar", JSONArray(calendar))).toString())

fun MainActivity.web(): WebView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The app's own activity with the web app's page loaded, as the WebView would report it. */
fun openActivity(url: String = AppConfig.START_URL): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(activity.web()).performSuccessfulPageLoadClientCallbacks()
    activity.web().loadUrl(url)
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

fun workInfo(name: String): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()

/**
 * Runs [trigger] and waits for the SyncWorker run that it starts: SyncWorker is a CoroutineWorker
 * and finishes on its own thread. Every run records lastAttemptAt.
 */
fun sync(trigger: () -> Unit = { SyncWorker.syncNow(app) }) {
    val before = Prefs(app).lastAttemptAt
    trigger()
    val wm = WorkManager.getInstance(app)
    repeat(400) {
        if (Prefs(app).lastAttemptAt != before &&
            wm.getWorkInfosByTag(SyncWorker::class.java.name).get().none { it.state == WorkInfo.State.RUNNING }
        ) return
        Thread.sleep(25)
    }
    error("no sync ran")
}
