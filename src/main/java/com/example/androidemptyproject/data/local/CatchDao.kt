/*
 * Reads and writes the catch lines of trips: all of them, or those of one trip, which
 * JournalRepository deletes and inserts again when a trip is saved.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CatchDao {
    @Insert
    suspend fun insertAll(catches: List<CatchEntity>)

    @Query("SELECT * FROM catches WHERE tripId = :tripId ORDER BY id ASC")
    suspend fun forTrip(tripId: Long): List<CatchEntity>

    @Query("DELETE FROM catches WHERE tripId = :tripId")
    suspend fun deleteForTrip(tripId: Long)

    @Query("SELECT * FROM catches")
    suspend fun getAll(): List<CatchEntity>
}
