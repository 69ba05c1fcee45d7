/*
 * One solar term as SolarTermUtil reads it from solar_term_tips.json: its date in the year and the
 * fishing advice shown for it. The four texts after the related articles are optional in the asset.
 */
package com.example.androidemptyproject.util

data class SolarTerm(
    val id: String,
    val name: String,
    val month: Int,
    val day: Int,
    val recommendFish: String,
    val bestLayer: String,
    val gearTip: String,
    val relatedArticleIds: List<String>,
    val intro: String = "",
    val fishingGuide: String = "",
    val baitHint: String = "",
    val avoid: String = "",
)
