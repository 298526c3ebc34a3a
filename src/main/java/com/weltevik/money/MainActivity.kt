/*
 * Hosts the web app in a single WebView and links it to native features. onCreate configures the
 * WebView, registers AppBridge as "MTApp", and installs a client that keeps app URLs inside the
 * WebView, hands other links to an external app, shows the offline page on main-frame errors and
 * can retry the last app page; downloads go to Downloads. Launch and new intents may carry
 * EXTRA_URL, which is loaded only when AppConfig.isAppUrl accepts it. Once a token exists,
 * onResume runs prompt, which asks for at most one thing per call. Choosing a calendar stores the
 * choice and starts a sync, and a calendar permission grant reopens the chooser.
 */
package com.weltevik.money

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date

/** The WebView shell around the web app, with the native settings dialog and prompts. */
class MainActivity : Activity() {

    /**
     * Only REQ_CAL is acted on in onRequestPermissionsResult.
     */
    companion object {
        const val EXTRA_URL = "com.weltevik.money.URL"
        private const val REQ_NOTIF = 1
        private const val REQ_CAL = 2
    }

    /** URL of the page now shown; the bridge reads it on its own thread. */
    @Volatile var currentUrl: String? = null

    private lateinit var web: WebView
    /**
     * The page a retry reloads; it starts at START_URL so a retry works before any page has
     * started.
     */
    private var lastAppUrl = AppConfig.START_URL
    /**
     * Per activity instance: once set, the resumes that follow the permission dialog return from
     * prompt without asking again.
     */
    private var notifAskedThisLaunch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(AppBridge(this), "MTApp")
        web.webViewClient = object : WebViewClient() {
            // The String form: newer WebViews reach it through the WebResourceRequest form.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load the app page itself; returning true below
                // stops any load.
                if (AppConfig.isAppUrl(url)) return false
                // Example: after an error on /budget, the offline page's retry link reloads
                // /budget rather than the retry URL itself.
                if (url == AppConfig.RETRY_URL) view.loadUrl(lastAppUrl)
                else try {
                    // With no app able to open the link, the exception is swallowed and the tap
                    // does nothing.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) { /* nothing can open it */ }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                // Set at page start, so bridge checks see the page that is loading; lastAppUrl
                // moves only for app URLs.
                currentUrl = url
                if (AppConfig.isAppUrl(url)) lastAppUrl = url
            }

            // This form is called for main-frame errors only.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(view: WebView, code: Int, description: String?, url: String?) {
                // Replaces the failed page with the offline page; lastAppUrl still holds the page
                // to retry.
                view.loadUrl(AppConfig.OFFLINE_URL)
            }
        }
        // The public Downloads folder needs no storage permission from API 29 on.
        web.setDownloadListener { url, userAgent, disposition, mime, _ ->
            Downloads.enqueue(this, Downloads.build(url, userAgent, disposition, mime), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        }
        // A missing or rejected extra falls back to the start page.
        web.loadUrl(extraUrl(intent) ?: AppConfig.START_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent.
        setIntent(intent)
        // A rejected extra leaves the current page as it is.
        extraUrl(intent)?.let { web.loadUrl(it) }
    }

    /**
     * A null intent, a missing extra or a URL isAppUrl rejects all give null.
     */
    private fun extraUrl(intent: Intent?): String? =
        intent?.getStringExtra(EXTRA_URL)?.takeIf { AppConfig.isAppUrl(it) }

    override fun onResume() {
        super.onResume()
        if (TokenStore.hasToken(this)) prompt()
    }

    /** At most one ask per check: notifications, then battery, then the phone calendar. */
    private fun prompt() {
        val prefs = Prefs(this)
        // Runs only on API 33 and later, and only until the notification request has been offered
        // a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.notifReoffered &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asked once, then offered again at a later launch if it was denied.
            if (!notifAskedThisLaunch) {
                // The first launch sets notifAsked, and a later launch with the permission still
                // denied sets notifReoffered, after which this branch is skipped. Example: launch
                // 1 asks and is denied, launch 2 asks again, launch 3 moves on to battery.
                if (prefs.notifAsked) prefs.notifReoffered = true else prefs.notifAsked = true
                notifAskedThisLaunch = true
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
            }
            // Returns even when it does not ask, so the battery and calendar prompts wait until
            // the permission is granted or a later launch.
            return
        }
        if (!prefs.batteryAsked && !PhoneStatus.batteryUnrestricted(this)) {
            prefs.batteryAsked = true
            PhoneStatus.requestUnrestricted(this)
            return
        }
        // Offered only after a first sync, only while no calendar choice exists, and only once.
        if (prefs.hasSyncedOnce && prefs.calChoice == Prefs.CAL_UNSET && !prefs.calPromptShown) {
            prefs.calPromptShown = true
            chooseCalendar()
        }
    }

    /** The native settings: sync status and four actions. */
    fun openSettings() {
        val prefs = Prefs(this)
        val view = layoutInflater.inflate(R.layout.settings, null)
        val lines = mutableListOf(
            if (TokenStore.hasToken(this)) getString(R.string.settings_linked, TokenStore.label(this).orEmpty())
            else getString(R.string.settings_not_linked)
        )
        // Shows the result together with lastAttemptAt as a short date and time, or a "never" line
        // if no result is stored.
        lines += if (prefs.lastResult.isEmpty()) getString(R.string.settings_never)
        else getString(R.string.settings_last, PhoneStatus.resultText(this, prefs.lastResult),
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(prefs.lastAttemptAt)))
        prefs.lastSyncError?.let { lines += it }
        // The event count appears only while calendar sync is enabled.
        lines += if (CalendarSync.isEnabled(this)) getString(R.string.settings_cal_on, prefs.calEventCount)
        else getString(R.string.settings_cal_off)
        view.findViewById<TextView>(R.id.status)!!.text = lines.joinToString("\n")
        // Each id must exist in R.layout.settings, or the !! throws.
        fun action(id: Int, run: () -> Unit) = view.findViewById<View>(id)!!.setOnClickListener { run() }
        action(R.id.test) {
            if (!Notifier.postTest(this)) Toast.makeText(this, R.string.test_notif_failed, Toast.LENGTH_SHORT).show()
        }
        action(R.id.notif) { PhoneStatus.openNotificationSettings(this) }
        action(R.id.battery) { PhoneStatus.requestUnrestricted(this) }
        action(R.id.calendar) { chooseCalendar() }
        AlertDialog.Builder(this).setTitle(R.string.settings_title).setView(view).show()
    }

    /** Off, Automatic, a new phone-only calendar or one of the phone's calendars. */
    private fun chooseCalendar() {
        // If either permission is missing, both are requested; onRequestPermissionsResult reopens
        // this chooser once they are granted.
        if (CalendarSync.PERMISSIONS.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            requestPermissions(CalendarSync.PERMISSIONS, REQ_CAL)
            return
        }
        val prefs = Prefs(this)
        val calendars = CalendarSync.calendars(this)
        // names has "Off" first, so list row i maps to ids[i - 1]. Example: with calendars [(5,
        // "Work")], ids are [CAL_AUTO, CAL_NEW_LOCAL, 5] and row 3 gives 5.
        val ids = listOf(Prefs.CAL_AUTO, Prefs.CAL_NEW_LOCAL) + calendars.map { it.first }
        val names = listOf(getString(R.string.cal_off), getString(R.string.cal_auto), getString(R.string.cal_new_local)) +
            calendars.map { it.second }
        // Marks Off unless calChoice is CAL_ON; otherwise it marks the stored id's row. A stored
        // id that is no longer listed marks the Automatic row. Example: a stored id at ids index 2
        // marks row 3.
        val checked = if (prefs.calChoice != Prefs.CAL_ON) 0 else (ids.indexOf(prefs.calendarId).takeIf { it >= 0 } ?: 0) + 1
        AlertDialog.Builder(this).setTitle(R.string.cal_title)
            .setSingleChoiceItems(names.toTypedArray(), checked) { dialog, which ->
                prefs.calChoice = if (which == 0) Prefs.CAL_OFF else Prefs.CAL_ON
                if (which > 0) prefs.calendarId = ids[which - 1]
                dialog.dismiss()
                // The sync starts right away, so the calendar follows the new choice without
                // waiting for the periodic run.
                SyncWorker.syncNow(this)
            }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result (a cancelled request) and any denial are ignored; only a full grant
        // reopens the chooser.
        if (requestCode == REQ_CAL && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) chooseCalendar()
    }
}
