/*
 * Parsed sync payload produced by ApiClient.parse, carrying settings, notifications and calendar
 * events.
 */
package com.weltevik.money

data class ApiData(
    val user: String?,
    val currency: String?,
    val tz: String,
    val gcalConnected: Boolean,
    val inboxUnread: Int,
    val notifications: List<ApiNotification>,
    val calendar: List<ApiEvent>,
)
