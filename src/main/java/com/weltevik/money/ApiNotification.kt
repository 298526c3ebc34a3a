package com.weltevik.money

/**
 * One notification entry as delivered by the server:
 * `{id, kind, title, body, url, show_from, show_until}`.
 * [showFrom] and [showUntil] are epoch milliseconds.
 */
data class ApiNotification(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val url: String,
    val showFrom: Long,
    val showUntil: Long,
)
