/*
 * The daily quiz result for one date key: which question was shown and whether it was answered
 * correctly.
 */
package com.example.androidemptyproject.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "daily_quiz_status")
data class DailyQuizEntity(
    @PrimaryKey
    val dateKey: String,
    val questionId: String,
    /** Stored as allCorrect, the column DailyQuizDao.correctCount counts. */
    @ColumnInfo(name = "allCorrect")
    val answeredCorrect: Boolean,
)
