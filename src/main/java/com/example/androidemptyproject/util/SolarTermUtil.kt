/*
 * Loads the solar-term records from the solar_term_tips.json asset once and keeps them sorted by
 * date. Lookups by id, by date and by neighbouring term all read that in-memory list. Until load
 * succeeds, termForMillis returns a built-in entry and the other lookups see an empty list.
 */
package com.example.androidemptyproject.util

import android.content.Context
import java.util.Calendar
import org.json.JSONObject

object SolarTermUtil {

    /**
     * Set only after parsing finishes, so if load throws, the flag stays false and a later call
     * tries again.
     */
    private var loaded = false
    private var terms: List<SolarTerm> = emptyList()

    fun load(context: Context) {
        if (loaded) return
        val json = context.assets.open("solar_term_tips.json")
            .bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        val arr = root.getJSONArray("terms")
        terms = (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            val articleArr = obj.getJSONArray("articles")
            SolarTerm(
                id = obj.getString("id"),
                name = obj.getString("name"),
                month = obj.getInt("month"),
                day = obj.getInt("day"),
                recommendFish = obj.getString("fish"),
                bestLayer = obj.getString("layer"),
                gearTip = obj.getString("tip"),
                relatedArticleIds = (0 until articleArr.length()).map { articleArr.getString(it) },
                intro = obj.optString("intro"),
                fishingGuide = obj.optString("fishing_guide"),
                baitHint = obj.optString("bait_hint"),
                avoid = obj.optString("avoid")
            )
        }.sortedBy { it.month * 100 + it.day }
        loaded = true
    }

    fun allTerms(): List<SolarTerm> = terms

    fun termById(id: String): SolarTerm? = terms.find { it.id == id }

    fun currentTerm(): SolarTerm = termForMillis(System.currentTimeMillis())

    fun termForMillis(millis: Long): SolarTerm {
        if (terms.isEmpty()) return fallbackTerm()
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        // Picks the last term whose key is not after the date. With keys 204 and 219, Feb 10 (210)
        // maps to 204. A date before every key belongs to the year before's last term.
        val monthDay = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)
        var current = terms.last()
        for (term in terms) {
            val key = term.month * 100 + term.day
            if (monthDay >= key) current = term
        }
        return current
    }

    fun neighborTerms(term: SolarTerm): Pair<SolarTerm, SolarTerm> {
        if (terms.isEmpty()) return term to term
        // An id that is not found is treated as index 0. Both neighbours wrap around, so with 24
        // terms, index 0 has index 23 as previous and index 1 as next.
        val idx = terms.indexOfFirst { it.id == term.id }.coerceAtLeast(0)
        val prev = terms[(idx - 1 + terms.size) % terms.size]
        val next = terms[(idx + 1) % terms.size]
        return prev to next
    }

    fun moonPhaseLabel(): String {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // The value comes only from the calendar day of the month. Day 30 gives 0 and day 31 gives
        // 1, both in the first bucket; day 20 falls into the else branch.
        val phase = (day % 30)
        return when {
            phase in 0..2 || phase in 28..29 -> "新月前后"
            phase in 3..9 -> "上弦"
            phase in 10..18 -> "满月前后"
            else -> "下弦"
        }
    }

    private fun fallbackTerm(): SolarTerm = SolarTerm(
        id = "lichun",
        name = "立春",
        month = 2,
        day = 4,
        recommendFish = "鲫鲤",
        bestLayer = "浅滩升温带",
        gearTip = "浅滩溶氧回升，腥香拉饵小团试口。",
        relatedArticleIds = emptyList()
    )
}
