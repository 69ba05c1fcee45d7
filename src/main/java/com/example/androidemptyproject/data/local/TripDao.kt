/*
 * Reads the trips table by phase: planned trips (plannedAt set) come oldest first, ended trips
 * (endedAt set) come newest first, and drafts are picked by isDraft. It also does single-row
 * insert, update and delete, plus counts. One row can appear in several lists, since each filter
 * looks at a different column.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TripDao {
    @Query("SELECT * FROM trips WHERE plannedAt IS NOT NULL ORDER BY plannedAt ASC")
    suspend fun getPlanned(): List<TripEntity>

    /**
     * Only planned trips for the spot are returned, the same rows plannedCountForSpot counts.
     */
    @Query("SELECT * FROM trips WHERE plannedAt IS NOT NULL AND spotId = :spotId ORDER BY plannedAt ASC")
    suspend fun bySpot(spotId: Long): List<TripEntity>

    @Query("SELECT * FROM trips WHERE endedAt IS NOT NULL ORDER BY endedAt DESC")
    suspend fun getEnded(): List<TripEntity>

    /**
     * Sorts by endedAt when it is set, otherwise by plannedAt. For example, a trip ended at 500
     * and a planned-only trip at 800 put the planned one first. Rows where both are null come
     * last, because SQLite treats NULL as smallest.
     */
    @Query("SELECT * FROM trips ORDER BY COALESCE(endedAt, plannedAt) DESC")
    suspend fun getAll(): List<TripEntity>

    /**
     * Returns null when no trip has this id.
     */
    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun getById(id: Long): TripEntity?

    @Query("SELECT * FROM trips WHERE isDraft = 1 ORDER BY startedAt DESC")
    suspend fun getDrafts(): List<TripEntity>

    @Insert
    suspend fun insert(trip: TripEntity): Long

    /**
     * Matches rows by primary key. A trip whose id is not stored changes nothing.
     */
    @Update
    suspend fun update(trip: TripEntity)

    @Query("DELETE FROM trips WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM trips WHERE endedAt IS NOT NULL")
    suspend fun endedCount(): Int

    @Query("SELECT COUNT(*) FROM trips WHERE plannedAt IS NOT NULL AND spotId = :spotId")
    suspend fun plannedCountForSpot(spotId: Long): Int
}
