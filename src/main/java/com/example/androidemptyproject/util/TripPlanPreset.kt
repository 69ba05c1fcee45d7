/*
 * Immutable record for one trip plan preset as parsed from JSON, including its checklist.
 */
package com.example.androidemptyproject.util

data class TripPlanPreset(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: String,
    val method: String,
    val bait: String,
    val timePeriod: String,
    val targetFish: String,
    val remark: String,
    val checklist: List<String>
)
