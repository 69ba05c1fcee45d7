/*
 * Stats, badge wall, layer guide and window scheduler through their screens on stored data, plus
 * the BadgeCalculator and TideWindowEngine rules that no screen test reaches.
 */
package com.example.androidemptyproject.fishery

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.data.TideWindowEngine
import com.example.androidemptyproject.data.local.*
import com.example.androidemptyproject.net.mock.LocalMockGateway
import com.example.androidemptyproject.resetDatabase
import com.example.androidemptyproject.ui.almanac.WindowSchedulerActivity
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.ui.layer.LayerGuideActivity
import com.example.androidemptyproject.ui.mine.BadgeListActivity
import com.example.androidemptyproject.util.SolarTermUtil
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import kotlinx.coroutines.runBlocking
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FisheryScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo get() = journalRepository(app)
    /**
     * Fixed at construction, one minute before now. JUnit builds a new instance for each test, so
     * every test gets its own value.
     */
    private val before = System.currentTimeMillis() - 60_000

    /**
     * Clears stored rows after each test, so badge and stats counts start from nothing.
     */
    @After fun tearDown() = resetDatabase()

    @Test fun statsShowTotalsSpeciesBarsAndReleasedShare() {
        runBlocking {
            // One ended trip with 4 fish in all: 3 of the first species, all released, and 1 of
            // the second weighing 2.5 kg.
            repo.saveTrip(TripEntity(dateMillis = before, status = "ended"), listOf(
                CatchEntity(species = "鲫鱼", count = 3, released = true),
                CatchEntity(species = "鲤鱼", count = 1, totalWeightKg = 2.5),
            ))
        }
        val a = start<StatsActivity>()
        settle { a.text(R.id.release_ratio).isNotEmpty() }
        // 3 of the 4 fish were released, and 3 / 4 gives 75.
        assertEquals(a.getString(R.string.stats_release_ratio, 75), a.text(R.id.release_ratio))
        val head = a.text(R.id.summary_head)
        // The summary must show 1 trip, 3 + 1 = 4 fish, and 2.5 kg, the only weight given. The
        // head text is the failure message.
        assertTrue(head, "出钓 1 次" in head && "累计尾数 4" in head && "2.5 kg" in head)
        val bars = a.findViewById<LinearLayout>(R.id.species_bars)
        // One bar per species. The 鲫鱼 bar must come first with its count of 3.
        assertEquals(2, bars.childCount)
        assertEquals("鲫鱼 · 3 尾", ((bars.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString())
    }

    /**
     * A tall screen lets the RecyclerView lay out all eight badge cells at once. childCount counts
     * only attached children, so a shorter screen could leave some cells unattached.
     */
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun badgeWallUnlocksFromStoredDataButNotFromAPlannedTrip() {
        runBlocking {
            // Two spots, one trip that is only planned, and three species checks.
            repeat(2) { repo.spotDao().insert(SpotEntity(name = "钓点$it")) }
            repo.saveTrip(TripEntity(dateMillis = before, status = "planned"), emptyList())
            repeat(3) { repo.speciesCheckDao().upsert(SpeciesCheckEntity("a$it")) }
        }
        // Opens a new BadgeListActivity each time, so it reads whatever is stored at that moment.
        // It checks the summary against the expected unlocked count out of 8, then maps each badge
        // title to its state text.
        fun wall(unlocked: Int): Map<String, String> {
            val a = start<BadgeListActivity>()
            val grid = a.findViewById<RecyclerView>(R.id.badge_grid)
            settle { grid.childCount == 8 }
            assertEquals(a.getString(R.string.badge_wall_summary, unlocked, 8),
                a.text(R.id.badge_summary))
            return (0 until 8).map { grid.getChildAt(it) }.associate {
                it.text(R.id.title) to it.text(R.id.state)
            }
        }
        val open = app.getString(R.string.badge_unlocked)
        // With this data exactly one badge is unlocked, 鱼种识卡. 标点建档 stays locked even with two
        // spots, because the only trip is planned.
        wall(1).let { assertEquals(open, it["鱼种识卡"]); assertEquals(app.getString(R.string.badge_locked), it["标点建档"]) }
        // One ended trip is the only change, and it alone unlocks 标点建档, raising the count to 2.
        runBlocking { repo.saveTrip(TripEntity(dateMillis = before, status = "ended"), emptyList()) }
        assertEquals(open, wall(2)["标点建档"])
    }

    @Test fun layerGuideHighlightsTheCurrentTermsLayer() {
        val a = start<LayerGuideActivity>()
        // The layer of the current solar term, which the screen must name and highlight.
        val layer = SolarTermUtil.currentTerm().bestLayer
        assertTrue(a.text(R.id.term_hint).endsWith(layer))
        // Row names that need not appear in the term's layer text map to a character that does.
        // For example, a row named 浮 counts as a hit when the layer text contains 浅.
        val synonyms = mapOf("底" to "底", "浮" to "浅", "半水" to "中")
        val rows = a.findViewById<LinearLayout>(R.id.layer_rows)
        val lit = (0 until rows.childCount).map { rows.getChildAt(it) }.filter { row ->
            val name = row.text(R.id.name)
            val hit = name in layer || synonyms[name]?.let { it in layer } == true
            // Each row must have a background exactly when it is a hit; the row name is the
            // failure message.
            assertEquals(name, hit, row.background != null)
            hit
        }
        // Makes sure the loop checked more than one row and lit at least one.
        assertTrue(rows.childCount > 1 && lit.isNotEmpty())
    }

    @Test fun readingStreakCountsConsecutiveLocalDaysBackFromTheNewest() {
        val zone = TimeZone.getDefault()
        // Asia/Shanghai is UTC+8, so local days and UTC days part at 08:00 local. The previous
        // default is restored in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // Built after the default zone is set, so hour means local Shanghai time.
            fun at(day: Int, hour: Int) = GregorianCalendar(2026, Calendar.DECEMBER, day, hour, 30).timeInMillis
            // Gives BadgeCalculator only read progress, with every other input empty or zero. It
            // returns whether the term_scroll badge unlocks.
            fun scroll(vararg times: Long) = BadgeCalculator.compute(
                emptyList(), emptyList(), 0, times.map { ReadProgressEntity("x", readAt = it) },
                0, 0, 0, 0, 0, 0,
            ).first { it.key == "term_scroll" }.unlocked
            // 23:30 and 07:30 the next morning are two local days but one UTC day; 07:30 and
            // 09:30 are one local day but two UTC days.
            assertTrue(scroll(at(2, 7), at(1, 23)))
            // Two reads on the same local day give a streak of one day, which does not unlock the
            // badge.
            assertFalse(scroll(at(1, 9), at(1, 7)))
            // Days 1 and 2 are consecutive, but counting back from the newest read, day 4, stops
            // at the missing day 3.
            assertFalse(scroll(at(4, 12), at(2, 12), at(1, 12)))
            // No reads at all leaves the badge locked.
            assertFalse(scroll())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun termBeforeTheYearsFirstBelongsToTheYearBefore() {
        SolarTermUtil.load(app)
        // GregorianCalendar with no time fields gives local midnight of that day.
        fun term(year: Int, month: Int, day: Int) = SolarTermUtil.termForMillis(GregorianCalendar(year, month, day).timeInMillis).name
        // An early-January day before the year's first term still maps to the previous year's 冬至.
        // A few days later it maps to 小寒, and a late-December day maps to 冬至.
        assertEquals(listOf("冬至", "小寒", "冬至"),
            listOf(term(2027, Calendar.JANUARY, 3), term(2027, Calendar.JANUARY, 6), term(2026, Calendar.DECEMBER, 22)))
    }

    private fun open(): WindowSchedulerActivity {
        val a = start<WindowSchedulerActivity>()
        // The screen starts with two seeded schedules; waiting for both rows means the first load
        // has finished.
        settle { a.findViewById<LinearLayout>(R.id.ll_schedules).childCount == 2 }
        return a
    }

        @Test fun seedsPreviewFollowsChipsAndLockSavesWithReceipt() {
        val a = open()
        // Before any new result is recorded, the banner shows 100%.
        assertTrue("100%" in a.text(R.id.tv_accuracy_banner))
        val slots = a.findViewById<ChipGroup>(R.id.cg_slots)
        (slots.getChildAt(2) as Chip).performClick()
        // Clicking the third chip leaves exactly one slot checked.
        assertEquals(1, slots.checkedChipIds.size)
        // The preview follows the chosen chip; this slot scores 98 of 100.
        assertTrue("98 / 100 分（黄昏窗口" in a.text(R.id.tv_window_preview))
        a.findViewById<View>(R.id.btn_lock_schedule).performClick()
        // Locking adds a third row once the save and reload finish.
        settle { a.findViewById<LinearLayout>(R.id.ll_schedules).childCount == 3 }
        // The list is newest first, so first() is the schedule just locked.
        val saved = runBlocking { journalRepository(a).getWindowSchedules() }.first()
        // The title is the slot label followed by 窗口排班.
        assertEquals("黄昏窗口窗口排班", saved.scheduleTitle)
        assertTrue(saved.syncReceiptId.startsWith("CL-"))
        // The toast quotes the same receipt id that was saved on the row.
        assertEquals("排班已锁定（${saved.syncReceiptId}）", ShadowToast.getTextOfLatestToast())
    }

    @Test fun recordingABiteMovesTheHitRateAndTheGatewayRefusesNegativeFish() {
        val a = open()
        // Newest first: the pending seed leads.
        a.findViewById<LinearLayout>(R.id.ll_schedules).getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the dialog's view tree for the first MaterialAutoCompleteTextView.
        fun find(v: View): MaterialAutoCompleteTextView? = v as? MaterialAutoCompleteTextView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // false turns off filtering, so setting the text does not open the dropdown.
        find(dialog.window!!.decorView)!!.setText("空军收竿", false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Recording the pending seed as a blank moves the banner from 100% to 50%.
        settle { "50%" in a.text(R.id.tv_accuracy_banner) }
        val repo = journalRepository(a)
        val row = runBlocking { repo.getWindowSchedules() }.first()
        // The stored row now reads blank for the bite and 9 for the fish count.
        assertEquals("blank" to 9, row.actualBite to row.fishCount)
        // The gateway returns a failed Result for a fish count of -1 rather than throwing.
        assertTrue(runBlocking { LocalMockGateway.verifyWindowSchedule(repo, row, "hot", -1) }.isFailure)
        // The refused call leaves the stored bite unchanged.
        assertEquals("blank", runBlocking { repo.getWindowSchedules() }.first().actualBite)
    }

    @Test fun evaluateSlotBandsWindAndCoastBonus() {
        fun score(slot: String, wind: Int, water: String) = TideWindowEngine.evaluateSlot(slot, "steady", wind, water).score
        val noon = "10:00-13:00"
        // Noon at a reservoir, by wind: -1 and 1 share a score of 63, 3 scores highest at 69, and
        // 4 and 5 drop to 57 and 49.
        assertEquals(listOf(63, 63, 69, 57, 49), listOf(-1, 1, 3, 4, 5).map { score(noon, it, "reservoir") })
        // Dawn at the coast with wind 2 adds up to 76 + 5 + 8 + 6 = 95.
        assertEquals(76 + 5 + 8 + 6, score("05:30-08:30", 2, "coast"))
        // Noon at the coast with wind 2 gives 54 + 5 + 8 = 67; the extra 6 appears only in the
        // dawn case above.
        assertEquals(54 + 5 + 8, score(noon, 2, "coast"))
        assertTrue("背风湾" in TideWindowEngine.evaluateSlot(noon, "falling", 4, "river").strategyNote)
        // An empty list gives 0 rather than dividing by zero.
        assertEquals(0, TideWindowEngine.accuracyPercent(emptyList()))
    }
}
