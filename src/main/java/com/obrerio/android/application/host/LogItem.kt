/*
 * One real-time log entry, sent in lists to DwsPlatformEventHandler.reportRealTimeLog with appId
 * and page.
 */
package com.obrerio.android.application.host

data class LogItem(
    val time: Long,
    val level: String,
    val msg: String,
    val tag: String,
    val key: String,
)
