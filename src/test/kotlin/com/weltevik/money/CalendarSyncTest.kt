/*
 * Tests CalendarSync end to end: each test writes the API data file, runs a sync through
 * SyncWorker and then reads the calendar provider. setUp gives a fresh app, an ApiStandIn on a
 * temp file and CalendarProviderStandIn as the calendar provider. It also grants the calendar
 * permissions, stores TOKEN, turns calendar sync on and inserts a primary owner calendar; that
 * calendar's id becomes personal, the Automatic target.
 */
package com.weltevik.money

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import com.weltevik.money.stubs.ApiStandIn
import com.weltevik.money.stubs.CalendarProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarSyncTest {
    private val data = File.createTempFile("api", ".json").apply { deleteOnExit() }
    private lateinit var api: ApiStandIn
    /**
     * JUnit creates a new instance for each test, so now is fixed per test.
     */
    private val now = System.currentTimeMillis()
    private var personal = 0L

    @Before fun setUp() {
        resetApp()
        api = ApiStandIn(data)
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        TokenStore.set(app, TOKEN, null)
        Prefs(app).calChoice = Prefs.CAL_ON
        // Calendars can be inserted only with the sync-adapter flag, the same one target uses.
        val uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build()
        personal = app.contentResolver.insert(uri, ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, "Personal")
            put(Calendars.ACCOUNT_NAME, "ann@example.org")
            put(Calendars.ACCOUNT_TYPE, "com.example")
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.IS_PRIMARY, 1)
        })!!.lastPathSegment!!.toLong()
    }

    @After fun tearDown() = api.close()

    /**
     * Replaces the whole feed, so any uid not passed here has left it.
     */
    private fun syncFeed(vararg events: org.json.JSONObject) {
        data.record(calendar = events.toList())
        sync()
    }

    /** title -> (calendar id, reminder minutes), for every event in the calendar. */
    private fun calendar(): Map<String, Pair<Long, List<Int>>> {
        // Keyed by title, so two events with the same title would collapse into one entry.
        val out = HashMap<String, Pair<Long, List<Int>>>()
        app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID, Events.TITLE, Events.CALENDAR_ID), null, null, null)!!.use { c ->
            while (c.moveToNext()) {
                val minutes = mutableListOf<Int>()
                // Reminders are sorted by minutes, so event()'s [1440, 0] reads back as [0, 1440].
                app.contentResolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES), "${Reminders.EVENT_ID} = ?",
                    arrayOf(c.getString(0)), Reminders.MINUTES)!!.use { r -> while (r.moveToNext()) minutes += r.getInt(0) }
                out[c.getString(1)] = c.getLong(2) to minutes
            }
        }
        return out
    }

    @Test fun eventsFollowTheFeedAndGoWhenSyncIsTurnedOff() {
        val day = 86_400_000L
        // "started" began a minute ago, while the others lie in the future.
        syncFeed(event("a", now + day), event("b", now + 2 * day), event("started", now - 60_000), event("gone", now + day))
        assertEquals(setOf("Bill a", "Bill b", "Bill started", "Bill gone"), calendar().keys)
        assertEquals(personal to listOf(0, 1440), calendar()["Bill a"])
        assertEquals(4, Prefs(app).calEventCount)

        // Marks b as the user left it: an unchanged event is not written again.
        app.contentResolver.update(Events.CONTENT_URI, ContentValues().apply { put(Events.TITLE, "Mine") }, "${Events.TITLE} = ?", arrayOf("Bill b"))
        // a changes title and is updated in place. "gone", still in the future, is deleted.
        // "started" has begun, so it stays but is dropped from the map.
        syncFeed(event("a", now + day, "Bill a, changed"), event("b", now + 2 * day))
        assertEquals(mapOf("Bill a, changed" to (personal to listOf(0, 1440)), "Mine" to (personal to listOf(0, 1440)),
            "Bill started" to (personal to listOf(0, 1440))), calendar())
        assertEquals(setOf("a", "b"), Prefs(app).calMap().keys)

        Prefs(app).calChoice = Prefs.CAL_OFF
        // With sync off, the events the app wrote are removed; "started" stays because the map no
        // longer holds it.
        syncFeed(event("a", now + day))
        assertEquals(setOf("Bill started"), calendar().keys)
        assertEquals(0, Prefs(app).calEventCount)
    }

    /**
     * The first sync lands in personal. CAL_NEW_LOCAL then creates the local calendar and moves a
     * there. The third sync reuses that calendar and adds b.
     */
    @Test fun newLocalCalendarIsMadeOnceAndEventsMoveThere() {
        syncFeed(event("a", now + 86_400_000))
        Prefs(app).calendarId = Prefs.CAL_NEW_LOCAL
        syncFeed(event("a", now + 86_400_000))
        syncFeed(event("a", now + 86_400_000), event("b", now + 86_400_000))
        val local = CalendarSync.calendars(app).filter { it.first != personal }
        // Exactly one calendar besides personal proves the local calendar was created only once.
        assertEquals(1, local.size)
        assertEquals(setOf(local[0].first), calendar().values.map { it.first }.toSet())
        assertEquals(2, calendar().size)
    }
}
