/*
 * Turns aggregated trip, catch, spot, reading and study counts into a fixed list of eight
 * achievement badges, each unlocked by a threshold test. compute derives three values from the raw
 * lists, including the reading streak through readStreak, then builds the badges in a fixed
 * display order. unlockedCount tallies that result. No state is kept between calls.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import java.util.TimeZone

/**
 * 渔获与行程数据推导成就勋章，纯前端规则。
 */
object BadgeCalculator {

    /**
     * 依据钓行、渔获、钓点等汇总数据计算勋章解锁情况。
     */
    fun compute(
        endedTrips: List<TripEntity>,
        catches: List<CatchEntity>,
        spotCount: Int,
        readHistory: List<ReadProgressEntity>,
        floatNoteCount: Int,
        speciesCheckCount: Int,
        pathExamPassed: Int,
        quizCorrectCount: Int,
        closedNoteCount: Int,
        mingrenReadCount: Int
    ): List<Badge> {
        val tripDone = endedTrips.size
        val hasReleased = catches.any { it.released }
        // Only the reading history feeds the streak; an empty list yields 0, which keeps
        // term_scroll locked.
        val streak = readStreak(readHistory)

        return listOf(
            Badge("yu_stamp", "鱼种识卡", "在鱼种册完成 3 次本机打卡", speciesCheckCount >= 3, R.drawable.ic_badge_yu_stamp),
            Badge("term_scroll", "节气手札", "连续 2 天阅读百科文章", streak >= 2, R.drawable.ic_badge_term_scroll),
            Badge("path_seal", "路径印章", "通过任一路径学堂结业测验", pathExamPassed >= 1, R.drawable.ic_badge_path_seal),
            Badge("float_replay", "漂目复现", "保存 2 条以上调漂笔记", floatNoteCount >= 2, R.drawable.ic_badge_float_replay),
            Badge("spot_pin", "标点建档", "记录 2 个钓点并完成 1 次收竿行程", spotCount >= 2 && tripDone >= 1, R.drawable.ic_badge_spot_pin),
            Badge("shore_judge", "岸边判断手", "阅读 2 篇「岸边判断」库文章", mingrenReadCount >= 2, R.drawable.ic_badge_shore_judge),
            Badge("quiz_mark", "小测印记", "节气小测累计答对 3 题", quizCorrectCount >= 3, R.drawable.ic_badge_quiz_mark),
            Badge("guard_line", "守线放流", "渔获记尾勾选一次放流，或写下禁渔备忘", hasReleased || closedNoteCount >= 1, R.drawable.ic_badge_guard_line)
        )
    }

    /** 按自然日统计连续阅读天数（相邻日期计为连续） */
    private fun readStreak(readHistory: List<ReadProgressEntity>): Int {
        if (readHistory.isEmpty()) return 0
        // Shifting by the device zone's offset before the integer division maps each timestamp to
        // a local calendar-day number. Several reads on one day collapse into a single entry, and
        // the newest day comes first.
        val days = readHistory.map { (it.readAt + TimeZone.getDefault().getOffset(it.readAt)) / 86_400_000L }
            .distinct().sortedDescending()
        var streak = 1
        // Counts back from the newest day until the first gap. For example, days 19000, 18999 and
        // 18997 give 2, because 18999 to 18997 skips a day.
        for (i in 0 until days.lastIndex) {
            if (days[i] - days[i + 1] == 1L) streak++ else break
        }
        return streak
    }

    /** 已解锁勋章数量 */
    fun unlockedCount(badges: List<Badge>): Int = badges.count { it.unlocked }
}
