/*
 * Room row for a closed-season note: id 0 lets SQLite generate the key, and createdAt defaults to
 * construction time.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "closed_season_notes")
data class ClosedSeasonNoteEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val body: String,
    val createdAt: Long = System.currentTimeMillis(),
)
