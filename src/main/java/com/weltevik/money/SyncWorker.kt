package com.weltevik.money

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background sync. The 30-min periodic run and an immediate one-off sync
 * share ONE code path: fetch from the server, hand the notifications to
 * Notifier, then sync the calendar if it is enabled.
 *
 * Calendar failures are caught separately so a calendar problem never blocks
 * notifications. A failure on a one-off retries with backoff; on the
 * periodic path it just succeeds quietly (next run will retry).
 */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "SyncWorker"
        private const val KEY_ONE_OFF = "one_off"
        const val PERIODIC = "mt-sync"
        const val NOW = "mt-sync-now"

        /** Enqueue the steady ~30-min background sync (idempotent). */
        fun schedulePeriodic(context: Context) {
            val req = PeriodicWorkRequestBuilder<SyncWorker>(30, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an already enqueued periodic sync untouched. Calling this on every start
            // neither resets its timer nor changes its interval or constraints.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        /** Enqueue an immediate one-off sync, retried with exponential backoff. */
        fun syncNow(context: Context) {
            // This request has no network constraint. Being offline shows up as a Failed result
            // and goes through the retry path.
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setInputData(workDataOf(KEY_ONE_OFF to true))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // A new request is chained behind one still pending. If the earlier one failed or was
            // cancelled, it is replaced, so a dead chain never blocks a new sync.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW, ExistingWorkPolicy.APPEND_OR_REPLACE, req
            )
        }
    }

    /**
     * Network calls and the synchronous commit in saveCalMap block, so the work runs on the IO
     * dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        // Periodic requests carry no input data, so they read as false here.
        val oneOff = inputData.getBoolean(KEY_ONE_OFF, false)

        // With calendar sync off, remove any events it left on the phone.
        if (!CalendarSync.isEnabled(ctx)) {
            try { CalendarSync.removeAll(ctx) } catch (e: Exception) { Log.w(TAG, "Calendar clean-up failed", e) }
        }

        // With no token there is nothing to fetch. Scheduled notifications are cancelled and the run
        // succeeds without retrying. lastSyncError is left as it was.
        val token = TokenStore.token(ctx) ?: run {
            Notifier.cancelScheduled(ctx); prefs.lastResult = "not-linked"; prefs.lastAttemptAt = System.currentTimeMillis(); return@withContext Result.success()
        }

        when (val res = ApiClient.fetch(token)) {
            is ApiResult.Unauthorized -> {
                prefs.lastResult = "http-401"
                prefs.lastAttemptAt = System.currentTimeMillis()
                // Token rejected: sign out locally and say so in the status.
                TokenStore.clear(ctx); prefs.hasSyncedOnce = false
                Notifier.cancelScheduled(ctx)
                prefs.lastSyncError = "Signed out. Open the app and sign in again."
                // Success, not retry: the same token would only be rejected again.
                Result.success()
            }
            is ApiResult.Failed -> {
                prefs.lastResult = res.code
                prefs.lastAttemptAt = System.currentTimeMillis()
                prefs.lastSyncError = res.message
                // One-off: retry with backoff. The periodic worker simply
                // succeeds and the next 30-min run gets another chance.
                if (oneOff && runAttemptCount < 3) Result.retry() else Result.success()
            }
            is ApiResult.Ok -> {
                val data = res.data
                prefs.lastResult = "ok"; prefs.lastAttemptAt = System.currentTimeMillis()
                // One timestamp is shared by notification processing and lastSyncAt so that the
                // two agree.
                val nowMs = System.currentTimeMillis()
                TokenStore.setLabel(ctx, data.user)
                prefs.gcalConnected = data.gcalConnected
                prefs.inboxUnread = data.inboxUnread
                // Google Calendar already linked on the server: an unanswered
                // calendar prompt is settled as off.
                if (data.gcalConnected && prefs.calChoice == Prefs.CAL_UNSET) {
                    // Only an unanswered prompt is settled. An answer the user gave is never
                    // overwritten.
                    prefs.calChoice = Prefs.CAL_OFF
                }

                // Notifications first — independent of calendar.
                try {
                    Notifier.process(ctx, data.notifications, nowMs)
                } catch (e: Exception) {
                    Log.w(TAG, "Notifications failed", e)
                }

                // Calendar sync. The failure reason goes to the status
                // verbatim.
                var calError: String? = null
                if (CalendarSync.isEnabled(ctx)) {
                    try {
                        // The count is only updated when the calendar sync succeeds. After a
                        // failure the previous count stays.
                        prefs.calEventCount = CalendarSync.sync(ctx, data.calendar, data.tz)
                    } catch (e: Exception) {
                        Log.w(TAG, "Calendar sync failed", e)
                        // An exception without a message is reported by its class name instead.
                        calError = "Calendar: ${e.message ?: e.javaClass.simpleName}"
                    }
                } else {
                    prefs.calEventCount = 0
                }

                // These are set even when the calendar part failed, because the fetch itself
                // reached the server.
                prefs.hasSyncedOnce = true
                prefs.lastSyncAt = nowMs
                // Calendar trouble is recorded as the failure reason, but the
                // sync itself still counts as completed.
                prefs.lastSyncError = calError
                Result.success()
            }
        }
    }
}
