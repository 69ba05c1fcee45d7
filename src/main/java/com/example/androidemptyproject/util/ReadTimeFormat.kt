/*
 * Formats a read time (epoch milliseconds) as local date and time for the read status line and
 * the reading timeline.
 */
package com.example.androidemptyproject.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReadTimeFormat {
    /** 例如 "2024-05-01 08:30"（本地时区）。 */
    fun formatReadAt(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))
}
