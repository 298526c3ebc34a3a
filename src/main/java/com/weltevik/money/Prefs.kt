package com.weltevik.money

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Tiny SharedPreferences wrapper. Holds (a) the calendar-sync preferences,
 * (b) the record of which notification ids have already been fired, so we
 * never notify twice for one thing.
 */
class Prefs(context: Context) {

    /**
     * The application context is used so that a Prefs instance never keeps an Activity alive. The
     * file is private to this app.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("mt_prefs", Context.MODE_PRIVATE)

    // Calendar sync. Sentinels are NEGATIVE ids so they never collide with a
    // real Android CalendarProvider row id.
    //   CAL_AUTO      = no specific calendar chosen
    //   CAL_NEW_LOCAL = a phone-only local calendar
    companion object {
        const val CAL_AUTO: Long = -1
        const val CAL_NEW_LOCAL: Long = -2
        // Calendar prompt answers.
        const val CAL_UNSET = "unset"
        const val CAL_OFF = "off"
        const val CAL_ON = "on"

        // The Long literal keeps the multiplication out of Int range: 60 * 24 * 3600 * 1000 =
        // 5,184,000,000, which is more than Int.MAX_VALUE.
        private const val SHOWN_KEEP_MS = 60L * 24 * 3600 * 1000  // 60 days
    }

    var calChoice: String
        // CAL_UNSET until the prompt has been answered.
        get() = sp.getString("cal_choice", CAL_UNSET) ?: CAL_UNSET
        set(v) = sp.edit().putString("cal_choice", v).apply()

    /**
     * Reads as CAL_AUTO until a calendar has been stored.
     */
    var calendarId: Long
        get() = sp.getLong("cal_id", CAL_AUTO)
        set(v) = sp.edit().putLong("cal_id", v).apply()

    /** True once the calendar prompt has been shown. */
    var calPromptShown: Boolean
        get() = sp.getBoolean("cal_prompt_shown", false)
        set(v) = sp.edit().putBoolean("cal_prompt_shown", v).apply()

    /** True once we've asked for POST_NOTIFICATIONS (so we don't nag). */
    var notifAsked: Boolean
        get() = sp.getBoolean("notif_asked", false)
        set(v) = sp.edit().putBoolean("notif_asked", v).apply()

    /** True once notification permission has been offered a second time. */
    var notifReoffered: Boolean
        get() = sp.getBoolean("notif_reoffered", false)
        set(v) = sp.edit().putBoolean("notif_reoffered", v).apply()

    /** Epoch ms of the last update check, or 0L. */
    var lastUpdateCheck: Long
        get() = sp.getLong("last_update_check", 0L)
        set(v) = sp.edit().putLong("last_update_check", v).apply()

    /** True once we've asked for battery-optimisation exemption, so we
     *  never re-nag people who declined it. */
    var batteryAsked: Boolean
        get() = sp.getBoolean("battery_asked", false)
        set(v) = sp.edit().putBoolean("battery_asked", v).apply()

    /** Whether the server reports Google Calendar as connected. */
    var gcalConnected: Boolean
        get() = sp.getBoolean("gcal_connected", false)
        set(v) = sp.edit().putBoolean("gcal_connected", v).apply()

    // ── Sync status ──

    /** True once a sync round-trip has completed (even an empty one). */
    var hasSyncedOnce: Boolean
        get() = sp.getBoolean("synced_once", false)
        set(v) = sp.edit().putBoolean("synced_once", v).apply()

    /** Epoch-ms of the last sync that reached the server, or 0L. */
    var lastSyncAt: Long
        get() = sp.getLong("last_sync_at", 0L)
        set(v) = sp.edit().putLong("last_sync_at", v).apply()

    /** The user-facing reason the last sync did not finish, or null when
     *  it finished cleanly. Includes partial-success cases like "the
     *  calendar part of the sync failed". */
    var lastSyncError: String?
        get() = sp.getString("last_sync_error", null)
        set(v) = sp.edit().putString("last_sync_error", v).apply()

    /** Epoch-ms of the most recent sync attempt of ANY outcome (updated
     *  even when there is no token). 0L = never. */
    var lastAttemptAt: Long
        get() = sp.getLong("last_attempt_at", 0L)
        set(v) = sp.edit().putLong("last_attempt_at", v).apply()

    /** Raw outcome of the last attempt, e.g. "ok" / "not-linked" /
     *  "http-401" or a failure code. Empty until the first attempt. */
    var lastResult: String
        get() = sp.getString("last_result", "") ?: ""
        set(v) = sp.edit().putString("last_result", v).apply()

    /** Epoch-ms of the last "try again now" request, or 0L if none. */
    var lastSyncRequestAt: Long
        get() = sp.getLong("last_sync_request_at", 0L)
        set(v) = sp.edit().putLong("last_sync_request_at", v).apply()

    /** Number of calendar events reported by the last calendar sync. */
    var calEventCount: Int
        get() = sp.getInt("cal_event_count", 0)
        set(v) = sp.edit().putInt("cal_event_count", v).apply()

    /** Server's unread-message count last seen. */
    var inboxUnread: Int
        get() = sp.getInt("inbox_unread", 0)
        set(v) = sp.edit().putInt("inbox_unread", v).apply()

    // ── Fired-notification ledger (id → time fired, epoch ms) ─────────
    // Entries older than SHOWN_KEEP_MS are dropped on read, so this never
    // grows without bound.

    fun shownIds(now: Long): MutableMap<String, Long> {
        val out = HashMap<String, Long>()
        // When nothing has been saved yet, the ledger is empty and every id counts as not yet
        // fired.
        val raw = sp.getString("shown_ids", null) ?: return out
        try {
            val o = JSONObject(raw)
            for (k in o.keys()) {
                // A value that is not a number reads as 0L. That is far older than the keep
                // window, so the entry is dropped.
                val t = o.optLong(k, 0L)
                // Only entries younger than 60 days survive. A timestamp later than now gives a
                // negative difference, so it is kept.
                if (now - t < SHOWN_KEEP_MS) out[k] = t
            }
        } catch (_: Exception) {
            // corrupt blob — start fresh
        }
        // A parse failure in the JSONObject constructor returns an empty map, so every id would
        // count as unfired again.
        return out
    }

    /**
     * This replaces the whole stored ledger. Saving the map returned by shownIds is what persists
     * the pruning of old entries.
     */
    fun saveShownIds(map: Map<String, Long>) {
        val o = JSONObject()
        for ((k, v) in map) o.put(k, v)
        sp.edit().putString("shown_ids", o.toString()).apply()
    }

    /** Ids of notifications currently scheduled with WorkManager. */
    var scheduledIds: Set<String>
        get() = sp.getStringSet("scheduled_ids", emptySet())?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("scheduled_ids", HashSet(v)).apply()

    // ── Calendar map: server id ↔ the calendar event we created ────
    // Lookup, update and removal go by the server's id.

    /** What we remember about a calendar event we manage. [calendarId] is
     *  the calendar it was written into; [start] is its start time.
     */
    data class CalEntry(
        val eventId: Long,
        val calendarId: Long,
        val hash: String,
        val title: String,
        val start: Long,
    )

    fun calMap(): MutableMap<String, CalEntry> {
        val out = HashMap<String, CalEntry>()
        val raw = sp.getString("cal_map", null) ?: return out
        try {
            val o = JSONObject(raw)
            for (k in o.keys()) {
                // A value that is not a JSON object is skipped. Missing fields fall back to -1 for
                // the ids, "" for the texts and 0L for start.
                val e = o.optJSONObject(k) ?: continue
                out[k] = CalEntry(
                    e.optLong("e", -1), e.optLong("c", -1), e.optString("h", ""),
                    e.optString("t", ""), e.optLong("s", 0L),
                )
            }
        } catch (_: Exception) {
            // corrupt blob — keep what was read so far
        }
        return out
    }

    /** Persists the calendar map synchronously (commit). */
    @Throws(JSONException::class)
    fun saveCalMap(map: Map<String, CalEntry>) {
        // The map is written whole. Any server id not in the map is forgotten, together with its
        // event id.
        val o = JSONObject()
        for ((k, v) in map) {
            o.put(k, JSONObject()
                .put("e", v.eventId)
                .put("c", v.calendarId)
                .put("h", v.hash)
                .put("t", v.title)
                .put("s", v.start))
        }
        // commit() blocks the calling thread until the write is done, so call this off the main
        // thread.
        sp.edit().putString("cal_map", o.toString()).commit()
    }
}
