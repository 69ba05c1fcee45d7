/*
 * Lists, adds, edits and counts window schedule rows, newest createdAt first, and supports a batch
 * insert.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface WindowScheduleDao {
    @Query("SELECT * FROM window_schedules ORDER BY createdAt DESC")
    suspend fun getAll(): List<WindowScheduleEntity>

    @Insert
    suspend fun insert(item: WindowScheduleEntity): Long

    /**
     * Matches by id, so the item must carry the key returned by insert or read back from getAll.
     */
    @Update
    suspend fun update(item: WindowScheduleEntity)

    @Query("SELECT COUNT(*) FROM window_schedules")
    suspend fun count(): Int

    /**
     * Items left at id 0 each get a generated key. Room runs the list insert as one transaction.
     */
    @Insert
    suspend fun insertAll(items: List<WindowScheduleEntity>)
}
