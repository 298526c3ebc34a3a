package com.weltevik.money

import android.app.Application
import androidx.work.Configuration

class MoneyTrackerApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Runs at each process start, before any activity or worker.
        Notifier.createChannels(this)
        SyncWorker.schedulePeriodic(this)
    }

    // On-demand WorkManager initialisation: the manifest has no androidx.startup provider.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
