/*
 * Room row for one catch line of a trip: species, how many, their total weight if weighed, and
 * whether they were released.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catches")
data class CatchEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val tripId: Long = 0,
    val species: String,
    val count: Int = 1,
    val totalWeightKg: Double? = null,
    val released: Boolean = false,
)
