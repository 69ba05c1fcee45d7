/*
 * One exam result per category, keyed by categoryId, so saving it again replaces the row.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "path_exam_status")
data class PathExamEntity(
    @PrimaryKey
    val categoryId: String,
    val passedAt: Long,
    val score: Int,
)
