/*
 * One achievement badge as BadgeCalculator builds it: a stable key, its texts, whether it is
 * unlocked, and its icon.
 */
package com.example.androidemptyproject.data

import androidx.annotation.DrawableRes

data class Badge(
    val key: String,
    val title: String,
    val description: String,
    val unlocked: Boolean,
    @DrawableRes val icon: Int,
)
