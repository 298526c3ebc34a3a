// STAND-IN, not the phone's calendar provider: Robolectric has no device calendar. A small
// ContentProvider for the authority com.android.calendar that keeps calendars, events and
// reminders in SQLite, with the columns that CalendarSync uses. Tests and the start register it
// with Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, "com.android.calendar").
package com.weltevik.money.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CalendarProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, " +
            "name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, " +
            "ownerAccount TEXT, visible INTEGER, sync_events INTEGER, isPrimary INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, " +
            "dtend INTEGER, eventTimezone TEXT, description TEXT, hasAlarm INTEGER)")
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
        return true
    }

    /** The table and, for content://com.android.calendar/events/7, the row's selection. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Triple<String, String?, Array<out String>?> {
        val table = uri.pathSegments[0]
        if (uri.pathSegments.size < 2) return Triple(table, selection, args)
        return Triple(table, "_id = ?" + (selection?.let { " AND ($it)" } ?: ""),
            arrayOf(uri.lastPathSegment!!) + (args ?: emptyArray()))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val (table, sel, a) = where(uri, selection, args)
        return db.query(table, projection, sel, a, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Like the real provider: only a sync adapter may add a calendar.
        if (uri.pathSegments[0] == "calendars" && uri.getQueryParameter("caller_is_syncadapter") != "true") {
            throw IllegalArgumentException("Only sync adapters may insert calendars")
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(uri.pathSegments[0], null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (table, sel, a) = where(uri, selection, args)
        return db.update(table, values, sel, a)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (table, sel, a) = where(uri, selection, args)
        if (table == "events") {
            // An event's reminders go with it.
            db.delete("reminders", "event_id IN (SELECT _id FROM events" + (sel?.let { " WHERE $it" } ?: "") + ")", a)
        }
        return db.delete(table, sel, a)
    }

    override fun getType(uri: Uri): String? = null
}
