/*
 * Holds one fishing window's label, range and hint strings, as read by SolarTermWindowsUtil.
 */
package com.example.androidemptyproject.util

data class FishingWindow(
    val label: String,
    val range: String,
    val hint: String
)
