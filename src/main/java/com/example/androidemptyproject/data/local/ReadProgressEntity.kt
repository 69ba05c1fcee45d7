/*
 * One row per read of an article: every read gets its own generated id, so an article read twice
 * has two rows.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "read_progress")
data class ReadProgressEntity(
    val articleId: String,
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val readAt: Long = System.currentTimeMillis(),
)
