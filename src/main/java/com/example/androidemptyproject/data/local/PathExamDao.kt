/*
 * Records exam results with one row per categoryId, and reads them back singly, all at once or as
 * a count.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PathExamDao {
    /**
     * REPLACE makes a retake overwrite the earlier passedAt and score for that category instead of
     * adding a row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: PathExamEntity)

    @Query("SELECT * FROM path_exam_status WHERE categoryId = :id LIMIT 1")
    suspend fun get(id: String): PathExamEntity?

    @Query("SELECT * FROM path_exam_status")
    suspend fun getAll(): List<PathExamEntity>

    /**
     * Counts every stored row, which is one per distinct categoryId saved.
     */
    @Query("SELECT COUNT(*) FROM path_exam_status")
    suspend fun passedCount(): Int
}
