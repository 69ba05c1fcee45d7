/*
 * Reads, adds, deletes and counts closed-season notes, listing the newest createdAt first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ClosedSeasonNoteDao {
    @Query("SELECT * FROM closed_season_notes ORDER BY createdAt DESC")
    suspend fun getAll(): List<ClosedSeasonNoteEntity>

    /**
     * Returns the generated primary key of the new row.
     */
    @Insert
    suspend fun insert(note: ClosedSeasonNoteEntity): Long

    /**
     * An id that is not stored removes nothing and raises no error.
     */
    @Query("DELETE FROM closed_season_notes WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM closed_season_notes")
    suspend fun count(): Int
}
