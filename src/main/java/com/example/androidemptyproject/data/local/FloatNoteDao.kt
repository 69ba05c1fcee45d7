/*
 * Lists, adds and counts float-tuning notes, newest createdAt first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FloatNoteDao {
    @Query("SELECT * FROM float_notes ORDER BY createdAt DESC")
    suspend fun getAll(): List<FloatNoteEntity>

    @Insert
    suspend fun insert(note: FloatNoteEntity): Long

    @Query("SELECT COUNT(*) FROM float_notes")
    suspend fun count(): Int
}
