/*
 * Room row for a saved fishing spot with its water type, depth, bottom and a 0..5 rating.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "spots")
data class SpotEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val waterType: String = "",
    val depth: String = "",
    val bottom: String = "",
    val rating: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
