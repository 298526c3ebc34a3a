package com.weltevik.money

import android.app.Application

class MoneyTrackerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs at each process start, before any activity or worker.
        Notifier.createChannels(this)
        SyncWorker.schedulePeriodic(this)
    }
}
