/*
 * Lists, finds, adds and counts saved spots, newest createdAt first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SpotDao {
    @Query("SELECT * FROM spots ORDER BY createdAt DESC")
    suspend fun getAll(): List<SpotEntity>

    /**
     * Returns null when no spot has this id.
     */
    @Query("SELECT * FROM spots WHERE id = :id")
    suspend fun getById(id: Long): SpotEntity?

    @Insert
    suspend fun insert(spot: SpotEntity): Long

    @Query("SELECT COUNT(*) FROM spots")
    suspend fun count(): Int
}
