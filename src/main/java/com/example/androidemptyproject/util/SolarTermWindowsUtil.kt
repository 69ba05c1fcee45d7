/*
 * Reads solar_term_windows.json once into a map from term id to its FishingWindow list, along with
 * a disclaimer string. windowsFor falls back to the list stored under the "default" key, so before
 * load runs it returns an empty list.
 */
package com.example.androidemptyproject.util

import android.content.Context
import org.json.JSONObject

object SolarTermWindowsUtil {
    private var map: Map<String, List<FishingWindow>> = emptyMap()
    private var disclaimer: String = ""
    private var defaultWindows: List<FishingWindow> = emptyList()

    fun load(context: Context) {
        // The guard checks the map's emptiness, so an asset with an empty windows object is read
        // again on every call.
        if (map.isNotEmpty()) return
        val json = context.assets.open("solar_term_windows.json")
            .bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        disclaimer = root.optString("disclaimer")
        val windowsObj = root.getJSONObject("windows")
        val result = mutableMapOf<String, List<FishingWindow>>()
        windowsObj.keys().forEach { termId ->
            val arr = windowsObj.getJSONArray(termId)
            result[termId] = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                FishingWindow(
                    label = o.getString("label"),
                    range = o.getString("range"),
                    hint = o.getString("hint")
                )
            }
        }
        // The map is replaced only after every array has parsed, so an exception partway through
        // leaves the map empty.
        map = result
        defaultWindows = map["default"].orEmpty()
    }

    fun disclaimerText(): String = disclaimer

    fun windowsFor(termId: String): List<FishingWindow> =
        map[termId] ?: defaultWindows
}
