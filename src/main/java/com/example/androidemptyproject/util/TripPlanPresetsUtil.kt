/*
 * Parses a bundled JSON asset into a list of trip plan presets and four string option lists, all
 * kept as singleton state. Callers must run load before reading allPresets or the option lists,
 * which stay empty until then. Once a load has produced at least one preset, later calls return
 * early without reading the asset again.
 */
package com.example.androidemptyproject.util

import android.content.Context
import org.json.JSONObject

/**
 * 行程规划预设配置加载器 —— 从 assets/trip_plan_presets.json 读取预配置方案。
 */
object TripPlanPresetsUtil {

    private var presets: List<TripPlanPreset> = emptyList()
    var timeOptions: List<String> = emptyList()
        private set
    var methodOptions: List<String> = emptyList()
        private set
    var targetOptions: List<String> = emptyList()
        private set
    var remarkSnippets: List<String> = emptyList()
        private set

    fun load(context: Context) {
        // If the presets array was empty, this guard stays false, so every call re-reads the
        // asset.
        if (presets.isNotEmpty()) return

        val rawJson = context.assets.open("trip_plan_presets.json")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }

        val root = JSONObject(rawJson)

        val presetsArray = root.getJSONArray("presets")
        // A missing required key throws JSONException here, which aborts load before presets is
        // assigned, so a later call can retry.
        presets = buildList(presetsArray.length()) {
            for (i in 0 until presetsArray.length()) {
                val obj = presetsArray.getJSONObject(i)
                val checklistArray = obj.getJSONArray("checklist")
                val checklist = buildList(checklistArray.length()) {
                    for (j in 0 until checklistArray.length()) {
                        add(checklistArray.getString(j))
                    }
                }
                // bait and target_fish use optString, so a missing key yields an empty string
                // instead of throwing.
                add(
                    TripPlanPreset(
                        id = obj.getString("id"),
                        title = obj.getString("title"),
                        subtitle = obj.getString("subtitle"),
                        icon = obj.getString("icon"),
                        method = obj.getString("method"),
                        bait = obj.optString("bait"),
                        timePeriod = obj.getString("time_period"),
                        targetFish = obj.optString("target_fish"),
                        remark = obj.getString("remark"),
                        checklist = checklist
                    )
                )
            }
        }

        // These arrays are parsed after presets is assigned, so if one is missing, presets stays
        // filled and the early return blocks any retry.
        val timeArray = root.getJSONArray("time_options")
        timeOptions = buildList(timeArray.length()) { for (i in 0 until timeArray.length()) add(timeArray.getString(i)) }

        val methodArray = root.getJSONArray("method_options")
        methodOptions = buildList(methodArray.length()) { for (i in 0 until methodArray.length()) add(methodArray.getString(i)) }

        val targetArray = root.getJSONArray("target_options")
        targetOptions = buildList(targetArray.length()) { for (i in 0 until targetArray.length()) add(targetArray.getString(i)) }

        val remarkArray = root.getJSONArray("remark_snippets")
        remarkSnippets = buildList(remarkArray.length()) { for (i in 0 until remarkArray.length()) add(remarkArray.getString(i)) }
    }

    fun allPresets(): List<TripPlanPreset> = presets

    /**
     * 将 bait_hint 解析为当前具体饵料。
     */
    fun resolveBait(raw: String, termBait: String): String {
        // Any raw value containing the marker is replaced entirely by termBait, or by the fixed
        // default when termBait is blank.
        return if (raw.contains("bait_hint")) termBait.ifBlank { "腥香拉饵" } else raw
    }
}
