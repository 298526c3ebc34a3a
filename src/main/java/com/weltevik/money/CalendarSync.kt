/*
 * Mirrors a list of ApiEvent bill events into the Android calendar provider, keyed by each event's
 * uid. sync resolves one target calendar through target, which reads writable calendars or creates
 * the app's own local one. It then compares a SHA-256 hash of each event's fields and time zone
 * with the entry stored in Prefs.calMap, and inserts, updates or moves only the events that
 * changed, rewriting their reminders each time. The map is saved in a finally block, so event ids
 * already written stay recorded even if a later provider call throws. removeAll deletes every
 * mapped event and empties the map.
 */
package com.weltevik.money

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import androidx.core.content.ContextCompat
import java.security.MessageDigest

/**
 * Writes the API's bill events into the phone's calendar and keeps them in step, by the
 * server's uid (Prefs.calMap).
 */
object CalendarSync {
    /**
     * Used as the account name, calendar name, display name and owner of the app's own calendar;
     * together with ACCOUNT_TYPE_LOCAL it identifies that calendar on later runs, so it is created
     * only once.
     */
    private const val LOCAL_ACCOUNT = "Money Tracker"

    /** What sync needs, and what the calendar chooser asks for. */
    val PERMISSIONS = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    /**
     * True only when the stored choice is CAL_ON and both calendar permissions are granted;
     * holding just one of them still gives false.
     */
    fun isEnabled(ctx: Context): Boolean =
        Prefs(ctx).calChoice == Prefs.CAL_ON &&
            PERMISSIONS.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * One Calendars row; null text columns become empty strings and primary is true only for
     * IS_PRIMARY 1.
     */
    private class Cal(val id: Long, val name: String, val primary: Boolean, val account: String, val type: String)

    /**
     * Returns calendars with access level contributor or higher, ordered by _ID so the "first
     * calendar" fallback in target is stable between runs; a null cursor gives an empty list.
     */
    private fun writable(ctx: Context): List<Cal> {
        val out = mutableListOf<Cal>()
        ctx.contentResolver.query(
            Calendars.CONTENT_URI,
            arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.IS_PRIMARY,
                Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE),
            "${Calendars.CALENDAR_ACCESS_LEVEL} >= ?", arrayOf(Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            Calendars._ID,
        )?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the projection order above.
                out += Cal(c.getLong(0), c.getString(1) ?: "", c.getInt(2) == 1,
                    c.getString(3) ?: "", c.getString(4) ?: "")
            }
        }
        return out
    }

    /** The writable calendars as (id, display name), for the calendar chooser. */
    fun calendars(ctx: Context): List<Pair<Long, String>> = writable(ctx).map { it.id to it.name }

    /**
     * Resolution order: a still-writable chosen id wins; otherwise any value except CAL_NEW_LOCAL
     * takes the primary calendar, or the lowest id; CAL_NEW_LOCAL, or no writable calendar at all,
     * reuses or creates the local one. Example: chosen 7 with calendar 7 present gives 7; if 7 was
     * removed and 3 is primary, it gives 3.
     */
    private fun target(ctx: Context, chosen: Long): Long {
        val cals = writable(ctx)
        if (chosen >= 0 && cals.any { it.id == chosen }) return chosen
        if (chosen != Prefs.CAL_NEW_LOCAL) {
            (cals.firstOrNull { it.primary } ?: cals.firstOrNull())?.let { return it.id }
        }
        // Reusing the existing local calendar keeps repeated syncs from creating a new calendar
        // each time.
        cals.firstOrNull { it.account == LOCAL_ACCOUNT && it.type == CalendarContract.ACCOUNT_TYPE_LOCAL }
            ?.let { return it.id }
        // The app's own phone-only calendar: only a sync adapter may create a calendar.
        val uri = Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
            .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.NAME, LOCAL_ACCOUNT)
            put(Calendars.CALENDAR_DISPLAY_NAME, LOCAL_ACCOUNT)
            put(Calendars.CALENDAR_COLOR, ContextCompat.getColor(ctx, R.color.brand))
            // Owner access lets this calendar take the events written below and also makes it
            // count as writable on the next query.
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT)
            put(Calendars.VISIBLE, 1)
            put(Calendars.SYNC_EVENTS, 1)
        }
        // A failed insert throws here, before sync's try block, so the map is left as it was.
        val created = ctx.contentResolver.insert(uri, values)
            ?: throw IllegalStateException("Could not create the local calendar")
        return ContentUris.parseId(created)
    }

    /**
     * The NUL separator keeps fields from running into each other: ("ab", "c") and ("a", "bc")
     * hash differently. Including tz means a time zone change rewrites every event. The result is
     * 64 hex characters.
     */
    private fun hash(e: ApiEvent, tz: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(listOf(e.title, e.start, e.end, e.description, e.url, e.reminders, tz).joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Brings the calendar in step with [events]; returns how many of them are in it now. */
    fun sync(ctx: Context, events: List<ApiEvent>, tz: String): Int {
        val prefs = Prefs(ctx)
        val cr = ctx.contentResolver
        // Resolved once per sync; after the user changes calendars, every stored entry's
        // calendarId differs, and the loop moves it.
        val cal = target(ctx, prefs.calendarId)
        // A mutable copy; it is written back only in the finally block.
        val map = prefs.calMap()
        // Taken once, so every removal below is judged against the same instant.
        val now = System.currentTimeMillis()
        try {
            for (e in events) {
                val h = hash(e, tz)
                val old = map[e.uid]
                // Unchanged events are skipped entirely, so edits the user made to them in the
                // calendar are kept.
                if (old != null && old.hash == h && old.calendarId == cal) continue
                val values = ContentValues().apply {
                    put(Events.CALENDAR_ID, cal)
                    put(Events.TITLE, e.title)
                    put(Events.DTSTART, e.start)
                    put(Events.DTEND, e.end)
                    put(Events.EVENT_TIMEZONE, tz)
                    // The description and the URL are separated by a blank line, and empty parts
                    // are dropped; if both are empty, the description is the empty string.
                    put(Events.DESCRIPTION, listOf(e.description, e.url).filter { it.isNotEmpty() }.joinToString("\n\n"))
                    put(Events.HAS_ALARM, if (e.reminders.isEmpty()) 0 else 1)
                }
                // -1 marks "no known row".
                var id = old?.eventId ?: -1L
                if (old != null && old.calendarId != cal) {
                    // Moved: the event is written anew in the new calendar.
                    cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null)
                    id = -1L
                }
                // update returns 0 when the row is gone, for example if the user deleted it, and
                // the code falls through to a fresh insert. After a successful update, the old
                // reminders are cleared so that the loop below does not add duplicates.
                if (id >= 0 && cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), values, null, null) > 0) {
                    cr.delete(Reminders.CONTENT_URI, "${Reminders.EVENT_ID} = ?", arrayOf(id.toString()))
                } else {
                    // If the insert fails, the event is skipped without touching the map, so any
                    // previous entry remains and the next sync tries again.
                    id = cr.insert(Events.CONTENT_URI, values)?.let { ContentUris.parseId(it) } ?: continue
                }
                // One alert reminder for each minutes value.
                for (minutes in e.reminders) {
                    cr.insert(Reminders.CONTENT_URI, ContentValues().apply {
                        put(Reminders.EVENT_ID, id)
                        put(Reminders.MINUTES, minutes)
                        put(Reminders.METHOD, Reminders.METHOD_ALERT)
                    })
                }
                // start is kept so the removal step below can tell past events from future ones.
                map[e.uid] = Prefs.CalEntry(id, cal, h, e.title, e.start)
            }
            // A uid that left the feed: its event goes unless it has already started.
            val uids = events.mapTo(HashSet()) { it.uid }
            // map.keys - uids builds a new set, so removing entries from map inside the loop does
            // not disturb the iteration.
            for (uid in map.keys - uids) {
                val entry = map.remove(uid) ?: continue
                // An event that has already started stays in the calendar but is dropped from the
                // map, so removeAll will not touch it later. Example: start = now - 60 000 is
                // kept.
                if (entry.start > now) cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, entry.eventId), null, null)
            }
        } finally {
            prefs.saveCalMap(map)
        }
        // Counts events whose uid is mapped after this run; an event whose first insert failed is
        // not counted.
        return events.count { it.uid in map }
    }

    /** Deletes every event that sync wrote and forgets them. */
    fun removeAll(ctx: Context) {
        val prefs = Prefs(ctx)
        val map = prefs.calMap()
        // With nothing recorded, the map is not written again.
        if (map.isEmpty()) return
        for (entry in map.values) {
            ctx.contentResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, entry.eventId), null, null)
        }
        // The map is cleared once every delete call has been made; delete results are not checked.
        prefs.saveCalMap(emptyMap())
    }
}
