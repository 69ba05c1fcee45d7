/*
 * Scores fishing time windows from slot, pressure trend, wind level and water type, and turns
 * verified schedules into a hit rate. evaluateSlot is the only scoring path. evaluateAllSlots runs
 * it over TIME_SLOTS, and seedDefaultSchedules uses it to build demo records. The ids in the
 * option lists are the strings matched in the scoring when blocks.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.WindowScheduleEntity
import kotlin.math.roundToInt

/**
 * 潮汐窗口评分引擎：环境打分 + 冷启动模拟。
 */
object TideWindowEngine {

    /** 时段选项：稳定 id 与中文说明 */
    val TIME_SLOTS = listOf(
        "05:30-08:30" to "晨曦早口",
        "10:00-13:00" to "午间深水",
        "16:30-19:30" to "黄昏窗口",
        "20:00-23:00" to "夜间静口"
    )

    /** 气压趋势选项 */
    val PRESSURES = listOf(
        "rising" to "气压稳升",
        "steady" to "气压平稳",
        "falling" to "气压骤降"
    )

    /** 水系选项 */
    val WATERS = listOf(
        "river" to "活水江河",
        "reservoir" to "大型水库",
        "coast" to "近海潮汐"
    )

    /** 单时段评测结果 */
    data class WindowEval(val timeSlot: String, val label: String, val score: Int, val strategyNote: String)

    /**
     * 综合时段基线、气压、风级、水系计算窗口分，并生成一句话策略提示。
     */
    fun evaluateSlot(timeSlot: String, pressureTrend: String, windLevel: Int, waterType: String): WindowEval {
        // Sets the baseline by slot. An id not in TIME_SLOTS gets the same 54 as the midday slot.
        var score = when(timeSlot) {
            "05:30-08:30" -> 76
            "10:00-13:00" -> 54
            "16:30-19:30" -> 78
            "20:00-23:00" -> 66
            else -> 54
        }
        score += when(pressureTrend) {
            "rising" -> 12
            "steady" -> 5
            "falling" -> -14
            else -> 0
        }
        // Order matters here. The 2..3 band is tested first, then anything at or below 1,
        // including negatives, gets 2. Levels of 5 and above fall through to -12.
        score += when {
            windLevel in 2..3 -> 8
            windLevel <= 1 -> 2
            windLevel == 4 -> -4
            else -> -12
        }
        // Coast earns a bonus only in the dawn and dusk slots; unknown water types score like
        // reservoir.
        score += when(waterType) {
            "river" -> 4
            "reservoir" -> 2
            "coast" -> if (timeSlot == "05:30-08:30" || timeSlot == "16:30-19:30") 6 else 0
            else -> 2
        }
        // Clamps to 25..98. For example, dusk, rising, wind 2 and river sum to 78+12+8+4 = 102,
        // which is cut to 98.
        score = score.coerceIn(25, 98)
        // Joins a pressure half and a wind half. Wind 4 or above switches to the sheltered-bay
        // advice, in line with the wind penalties above.
        val strategyNote = when {
            pressureTrend == "falling" ->
                "气压走低防鱼上浮，建议找增氧入水口或打浮半水截口；"
            else ->
                "溶氧充足，鱼群靠边觅食意愿强，主攻近岸浅滩或桦尖；"
        } + if (windLevel >= 4) {
            "风浪较大，选背风湾并加重铅坠稳漂。"
        } else {
            "微风走水适中，灵敏调钓抓顿口。"
        }
        // An unlisted slot id is shown as its own label.
        val label = TIME_SLOTS.firstOrNull { (slot, _) -> slot == timeSlot }?.second ?: timeSlot
        return WindowEval(timeSlot, label, score, strategyNote)
    }

    /** 对全部预设时段跑一遍评分 */
    fun evaluateAllSlots(pressureTrend: String, windLevel: Int, waterType: String): List<WindowEval> =
        TIME_SLOTS.map { (slot, _) -> evaluateSlot(slot, pressureTrend, windLevel, waterType) }

    /**
     * 根据已回执排班的实际口况（hot/steady 计为命中）统计推荐命中率百分比。
     */
    fun accuracyPercent(schedules: List<WindowScheduleEntity>): Int {
        // Only verified schedules count. An empty set returns 0 instead of dividing by zero.
        val verified = schedules.filter { it.status == "verified" }
        if (verified.isEmpty()) return 0
        val hits = verified.count { it.actualBite == "hot" || it.actualBite == "steady" }
        // Rounds to the nearest integer, so 2 hits out of 3 verified gives 66.67, reported as 67.
        return ((hits.toDouble() / verified.size) * 100).roundToInt().coerceIn(0, 100)
    }

    /** 冷启动：演示用已回执 + 一条待回执排班 */
    fun seedDefaultSchedules(): List<WindowScheduleEntity> {
        val now = System.currentTimeMillis()
        val evHot = evaluateSlot("16:30-19:30", "rising", 2, "river")
        // Seed scores come from the engine: this one evaluates to 76+5+8+2 = 91, and the dusk
        // river one to 98.
        val evCold = evaluateSlot("05:30-08:30", "steady", 3, "reservoir")
        // Creation times are backdated by two days and one hour. With its single verified hot
        // record, the seed gives a hit rate of 100.
        return listOf(
            WindowScheduleEntity(
                scheduleTitle = "江湾黄昏涨潮窗口",
                spotName = "东江二桥下湾",
                timeSlot = evHot.timeSlot,
                pressureTrend = "rising",
                windLevel = 2,
                waterType = "river",
                predictedScore = evHot.score,
                strategyNote = evHot.strategyNote,
                status = "verified",
                actualBite = "hot",
                fishCount = 15,
                syncReceiptId = "CL-SEED-401",
                createdAt = now - 172_800_000
            ),
            WindowScheduleEntity(
                scheduleTitle = "水库晨曦早口排班",
                spotName = "云山库区东坡",
                timeSlot = evCold.timeSlot,
                pressureTrend = "steady",
                windLevel = 3,
                waterType = "reservoir",
                predictedScore = evCold.score,
                strategyNote = evCold.strategyNote,
                status = "scheduled",
                syncReceiptId = "CL-SEED-402",
                createdAt = now - 3_600_000
            )
        )
    }
}
