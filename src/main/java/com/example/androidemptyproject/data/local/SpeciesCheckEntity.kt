/*
 * Check mark for an article, keyed by articleId. note defaults to empty and checkedAt to
 * construction time.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "species_checks")
data class SpeciesCheckEntity(
    @PrimaryKey
    val articleId: String,
    val note: String = "",
    val checkedAt: Long = System.currentTimeMillis(),
)
