/*
 * Checks that starting the application alone creates exactly the eight "mt_" notification channels
 * and enqueues one periodic sync job.
 */
package com.weltevik.money

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun startCreatesChannelsAndPeriodicSync() {
        val app = RuntimeEnvironment.getApplication() as MoneyTrackerApp
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        // Both lists are sorted, so channel order does not matter.
        assertEquals(listOf("due", "loan", "budget", "daily", "goal", "account", "test", "other").map { "mt_$it" }.sorted(), channels.sorted())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.PERIODIC).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
