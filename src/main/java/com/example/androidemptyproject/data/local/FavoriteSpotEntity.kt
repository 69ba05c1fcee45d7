/*
 * A favourite, keyed by the article id that FavoriteDao is called with.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteSpotEntity(
    @PrimaryKey
    val id: String,
    val createdAt: Long = System.currentTimeMillis(),
)
