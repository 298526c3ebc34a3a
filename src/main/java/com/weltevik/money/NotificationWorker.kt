/*
 * Rebuilds a deferred notification from WorkManager input data written by toData, then hands it to
 * Notifier.showScheduled with the current time. That call checks the shown record and expiry and
 * posts the notification. doWork returns success on every path, so WorkManager never retries a run
 * that was skipped.
 */
package com.weltevik.money

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Posts a notification that was scheduled for later. Its input data mirrors the
 * notification, so no extra fetch is needed.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        // With no stored token, the notification is dropped rather than posted.
        if (!TokenStore.hasToken(ctx)) return Result.success()
        val d = inputData
        // Without an id nothing can be tagged or recorded as shown, so the work ends here.
        val id = d.getString("id") ?: return Result.success()
        val n = ApiNotification(
            id = id,
            kind = d.getString("kind") ?: "other",
            title = d.getString("title") ?: ctx.getString(R.string.app_name),
            body = d.getString("body") ?: "",
            url = d.getString("url") ?: AppConfig.START_URL,
            showFrom = d.getLong("from", 0L),
            showUntil = d.getLong("until", 0L),
        )
        Notifier.showScheduled(ctx, n, System.currentTimeMillis())
        return Result.success()
    }

    companion object {
        /**
         * Title, body and url are cut to 300, 2000 and 1000 characters, which bounds the size of
         * the Data payload.
         */
        fun toData(n: ApiNotification): Data = Data.Builder()
            .putString("id", n.id)
            .putString("kind", n.kind)
            .putString("title", n.title.take(300))
            .putString("body", n.body.take(2000))
            .putString("url", n.url.take(1000))
            .putLong("from", n.showFrom)
            .putLong("until", n.showUntil)
            .build()
    }
}
