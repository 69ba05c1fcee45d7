/*
 * Keeps one quiz status row per date key and counts the days answered fully correctly.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DailyQuizDao {
    /**
     * Returns null when no row has this key. Saving the same key again replaces that row because
     * of REPLACE.
     */
    @Query("SELECT * FROM daily_quiz_status WHERE dateKey = :key LIMIT 1")
    suspend fun get(key: String): DailyQuizEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: DailyQuizEntity)

    @Query("SELECT COUNT(*) FROM daily_quiz_status WHERE allCorrect = 1")
    suspend fun correctCount(): Int
}
