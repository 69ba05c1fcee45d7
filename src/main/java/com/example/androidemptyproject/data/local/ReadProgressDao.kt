/*
 * Records article reads, one row per read, and lists them newest readAt first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ReadProgressDao {
    @Insert
    suspend fun mark(entity: ReadProgressEntity)

    @Query("SELECT * FROM read_progress ORDER BY readAt DESC")
    suspend fun getAll(): List<ReadProgressEntity>
}
