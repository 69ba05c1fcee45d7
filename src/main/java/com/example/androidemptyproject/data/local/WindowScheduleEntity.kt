/*
 * Room row for a planned window: the spot, time slot, conditions, predicted score and strategy. It
 * also holds outcome fields that start at defaults (status "scheduled", empty bite text, zero
 * fish, empty receipt), which an update can later fill.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "window_schedules")
data class WindowScheduleEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val scheduleTitle: String,
    val spotName: String,
    val timeSlot: String,
    val pressureTrend: String,
    val windLevel: Int,
    val waterType: String,
    val predictedScore: Int,
    val strategyNote: String,
    val status: String = "scheduled",
    val actualBite: String = "",
    val fishCount: Int = 0,
    val syncReceiptId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
