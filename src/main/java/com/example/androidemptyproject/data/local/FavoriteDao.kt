/*
 * Marks and unmarks articles as favourites, by article id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class FavoriteDao {
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE id = :id)")
    abstract suspend fun isFavorite(id: String): Boolean

    @Insert
    abstract suspend fun insert(favorite: FavoriteSpotEntity)

    @Query("DELETE FROM favorites WHERE id = :id")
    abstract suspend fun delete(id: String)

    /**
     * Adds the favourite when it is absent and removes it when present, in one transaction.
     */
    @Transaction
    open suspend fun toggle(id: String) {
        if (isFavorite(id)) delete(id) else insert(FavoriteSpotEntity(id))
    }
}
