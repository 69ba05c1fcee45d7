/*
 * Keeps at most one check per article, keyed by articleId, with upsert, lookup, delete and count.
 * The list comes newest checkedAt first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SpeciesCheckDao {
    @Query("SELECT * FROM species_checks ORDER BY checkedAt DESC")
    suspend fun getAll(): List<SpeciesCheckEntity>

    /**
     * Returns null when the article has no check. The upsert below uses REPLACE, so checking again
     * overwrites the note and the time.
     */
    @Query("SELECT * FROM species_checks WHERE articleId = :id LIMIT 1")
    suspend fun get(id: String): SpeciesCheckEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SpeciesCheckEntity)

    /**
     * Deleting an article that has no check changes nothing.
     */
    @Query("DELETE FROM species_checks WHERE articleId = :id")
    suspend fun delete(id: String)

    @Query("SELECT COUNT(*) FROM species_checks")
    suspend fun count(): Int
}
