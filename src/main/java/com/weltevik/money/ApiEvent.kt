package com.weltevik.money

/**
 * A calendar event from the API.
 */
data class ApiEvent(
    val uid: String,
    val title: String,
    val start: Long,        // epoch millis (UTC instant)
    val end: Long,          // epoch millis (UTC instant)
    val description: String,
    val url: String,
    // Minutes-before-start reminder offsets (e.g. [1440, 0] = 1 day + at time).
    val reminders: List<Int>,
)
