package com.weltevik.money

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Displays native notifications, with one channel per notification type.
 * Channels are only created when missing, never recreated to change them.
 */
object Notifier {

    const val TEST_URL = AppConfig.NOTIFY_URL

    // Notification kinds that have a channel of their own.
    val KINDS = listOf("due", "loan", "budget", "daily", "goal")
    private val ACCOUNT_KINDS = listOf("signup", "account", "security") // share the account channel
    private const val WORK_PREFIX = "mt-notif-"
    private const val NOTIF_ID = 1 // one slot per notification id (its id is the tag)

    /**
     * Example: "loan" -> "mt_loan", "security" -> "mt_account", any unknown kind -> "mt_other".
     */
    fun channelId(kind: String): String = when {
        kind in KINDS -> "mt_$kind"
        kind in ACCOUNT_KINDS -> "mt_account"
        kind == "test" -> "mt_test"
        else -> "mt_other"
    }

    /** Re-create the channels if this one is missing. */
    private fun ensureChannel(ctx: Context, id: String) {
        // Channels exist only from API 26; older devices post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(id) == null) createChannels(ctx)
    }

    /** False if this kind's channel exists and has importance NONE (user muted it in settings). */
    fun channelEnabled(context: Context, kind: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val nm = context.getSystemService(NotificationManager::class.java) ?: return true
        val ch = nm.getNotificationChannel(channelId(kind)) ?: return true // unknown -> deliver
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Existing channels keep the importance the user set; only name and description get
        // updated here.
        nm.createNotificationChannels(
            listOf(
                ch(context, "due", R.string.ch_due, R.string.ch_due_desc, NotificationManager.IMPORTANCE_HIGH),
                ch(context, "loan", R.string.ch_loan, R.string.ch_loan_desc, NotificationManager.IMPORTANCE_HIGH),
                ch(context, "budget", R.string.ch_budget, R.string.ch_budget_desc, NotificationManager.IMPORTANCE_DEFAULT),
                ch(context, "daily", R.string.ch_daily, R.string.ch_daily_desc, NotificationManager.IMPORTANCE_DEFAULT),
                ch(context, "goal", R.string.ch_goal, R.string.ch_goal_desc, NotificationManager.IMPORTANCE_DEFAULT),
                ch(context, "account", R.string.ch_account, R.string.ch_account_desc, NotificationManager.IMPORTANCE_HIGH),
                ch(context, "test", R.string.ch_test, R.string.ch_test_desc, NotificationManager.IMPORTANCE_HIGH),
                ch(context, "other", R.string.ch_other, R.string.ch_other_desc, NotificationManager.IMPORTANCE_DEFAULT),
            )
        )
    }

    private fun ch(ctx: Context, kind: String, name: Int, desc: Int, importance: Int): NotificationChannel =
        NotificationChannel(channelId(kind), ctx.getString(name), importance).apply {
            description = ctx.getString(desc)
        }

    fun canPost(context: Context): Boolean {
        // The runtime permission exists only from API 33; earlier versions check only the
        // app-level switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Reconcile a list of notifications with what has been shown: post or
     * schedule each active notification not shown yet, and cancel scheduled
     * ones that are no longer in the list.
     */
    @Synchronized
    fun process(context: Context, list: List<ApiNotification>, now: Long) {
        // Synchronized with showScheduled, so a sync and a worker never both read, post and save
        // the shown ids at once, which could post one id twice.
        val prefs = Prefs(context)
        val shown = prefs.shownIds(now)
        val keep = HashSet<String>()
        val wm = WorkManager.getInstance(context)

        for (n in list) {
            // A shown id is never posted again.
            if (shown.containsKey(n.id)) continue
            if (now > n.showUntil) continue // past showUntil; drop
            if (now >= n.showFrom) {
                if (post(context, n)) shown[n.id] = now
                // else: not posted -> leave unrecorded so a later call retries.
            } else {
                // Example: showFrom 90_000 ms after now gives a 90 s initial delay.
                val delay = n.showFrom - now
                val req = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(NotificationWorker.toData(n))
                    .addTag("mt-notif")
                    .build()
                // REPLACE means a repeat for the same id resets its delay and data instead of
                // queuing a second worker.
                wm.enqueueUniqueWork(WORK_PREFIX + n.id, ExistingWorkPolicy.REPLACE, req)
                keep.add(n.id)
            }
        }
        // Anything scheduled before that is no longer scheduled now gets cancelled.
        for (old in prefs.scheduledIds) if (old !in keep) wm.cancelUniqueWork(WORK_PREFIX + old)
        // The set now holds only ids scheduled in this call.
        prefs.scheduledIds = keep

        prefs.saveShownIds(shown)
    }

    /** Called by the worker when a scheduled notification comes due. */
    @Synchronized
    fun showScheduled(context: Context, n: ApiNotification, now: Long) {
        val prefs = Prefs(context)
        val shown = prefs.shownIds(now)
        prefs.scheduledIds = prefs.scheduledIds - n.id // delivered one-shot; clear from the set
        // Checked again on delivery, since a sync may have posted it already or it may have
        // expired while queued.
        if (shown.containsKey(n.id) || now > n.showUntil) return
        if (post(context, n)) {
            shown[n.id] = now
            prefs.saveShownIds(shown) // only record shown after the system actually posted it
        }
    }

    /** Cancel everything still queued. */
    @Synchronized
    fun cancelScheduled(context: Context) {
        val prefs = Prefs(context)
        val wm = WorkManager.getInstance(context)
        for (id in prefs.scheduledIds) wm.cancelUniqueWork(WORK_PREFIX + id)
        prefs.scheduledIds = emptySet()
    }

    /**
     * Post a local test notification on the test channel.
     * Returns true if it was posted.
     */
    fun postTest(context: Context): Boolean {
        // The time in the id gives each test its own tag and slot, so it never matches a shown id.
        val now = System.currentTimeMillis()
        val t = ApiNotification(
            id = "local-test-$now",
            kind = "test", // routes to the mt_test channel
            title = context.getString(R.string.test_notif_title),
            body = context.getString(R.string.test_notif_body),
            url = TEST_URL,
            showFrom = now,
            showUntil = now + 60_000L,
        )
        return post(context, t)
    }

    /** @return true if a notification was actually posted. */
    private fun post(ctx: Context, n: ApiNotification): Boolean {
        if (!canPost(ctx)) return false
        // Recreate the channel if it is missing, so notify() has one to post to.
        ensureChannel(ctx, channelId(n.kind))
        val open = Intent(ctx, MainActivity::class.java).apply {
            // Unique action per notification id so each PendingIntent stays distinct.
            action = "com.weltevik.money.OPEN.${n.id.hashCode()}"
            putExtra(MainActivity.EXTRA_URL, n.url)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // FLAG_IMMUTABLE is required from API 31; FLAG_UPDATE_CURRENT refreshes the URL extra when
        // the same request is made again.
        val pi = PendingIntent.getActivity(
            ctx, n.id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif: Notification = NotificationCompat.Builder(ctx, channelId(n.kind))
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ContextCompat.getColor(ctx, R.color.brand))
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(if (n.kind in KINDS) NotificationCompat.CATEGORY_REMINDER
                         else NotificationCompat.CATEGORY_STATUS)
            .setWhen(if (n.showFrom > 0) n.showFrom else System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(
                if (n.kind == "due" || n.kind == "loan" || n.kind == "test" || n.kind == "security") NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .build()

        return try {
            // Tagged by the notification id, so each one gets its own slot.
            NotificationManagerCompat.from(ctx).notify(n.id, NOTIF_ID, notif)
            true
        } catch (e: SecurityException) {
            false // POST_NOTIFICATIONS revoked between canPost and notify
        }
    }
}
