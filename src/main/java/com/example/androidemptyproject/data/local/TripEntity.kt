/*
 * Room row for a fishing trip, planned, draft or ended. dateMillis is the trip time; plannedAt,
 * startedAt, endedAt and isDraft are the phase columns that TripDao filters on, and
 * JournalRepository.saveTrip fills them from status and dateMillis.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trips")
data class TripEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val dateMillis: Long = System.currentTimeMillis(),
    val spotId: Long? = null,
    val spotNameSnapshot: String = "",
    val durationMinutes: Int = 0,
    val method: String = "",
    val bait: String = "",
    val remark: String = "",
    /** Comma-joined tag ids. */
    val tags: String = "",
    /** "planned", "draft" or "ended". */
    val status: String = "draft",
    val timePeriod: String = "",
    val plannedAt: Long? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val isDraft: Boolean = false,
)
