/*
 * The 钓点 tab (hosted in a plain activity), the new-spot form and the spot detail: empty states,
 * lists with their counts, the blank-name refusal, and logging a trip at a chosen spot.
 */
package com.example.androidemptyproject.trips

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.idleUntilLoaded
import com.example.androidemptyproject.resetDatabase
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.main.SpotFragment
import com.example.androidemptyproject.ui.spot.SpotDetailActivity
import com.example.androidemptyproject.ui.spot.SpotEditorActivity
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpotScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter using the extension form, called again on each use.
     */
    private val repo get() = app.journalRepository()

    @After fun tearDown() = resetDatabase()

    /**
     * The whole activity is searched, so this also reaches views inside the hosted fragment.
     */
    private fun text(a: AppCompatActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Removes the intent from Robolectric's queue, so each started intent can be read only once.
     */
    private fun started(a: AppCompatActivity) = shadowOf(a).nextStartedActivity

    @Test fun spotTab_showsEachEmptyStateThenListsWithCounts() {
        // A plain activity, so SpotFragment is tested without MainActivity around it.
        val c = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val a = c.get()
        val f = SpotFragment()
        // commitNow attaches the fragment before the next line runs.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        // The planned tab shows no count before anything is stored.
        idleUntil { text(a, R.id.tab_planned) == "待出钓" }
        assertEquals(a.getString(R.string.spot_empty_planned_title), text(a, R.id.empty_title))
        a.findViewById<View>(R.id.tab_archive).performClick()
        assertEquals(a.getString(R.string.spot_empty_archive_title), text(a, R.id.empty_title))
        // The archive empty state's first tag reads 水深底质.
        assertEquals("水深底质", (a.findViewById<ViewGroup>(R.id.empty_tags).getChildAt(0) as TextView).text)
        a.findViewById<View>(R.id.empty_primary).performClick()
        // The archive empty state's main button opens the spot editor.
        assertEquals(SpotEditorActivity::class.java.name, started(a).component!!.className)
        a.findViewById<View>(R.id.tab_draft).performClick()
        a.findViewById<View>(R.id.empty_primary).performClick()
        // The draft tab's main button sends the user back to the planned tab, whose empty title is
        // shown again.
        assertEquals(a.getString(R.string.spot_empty_planned_title), text(a, R.id.empty_title))

        // The first load must end before the inserts, or it may end after the next one.
        idleUntilLoaded(f)
        val spotId = runBlocking {
            // One spot, rated 4, that the next two trips belong to.
            val id = repo.spotDao().insert(SpotEntity(name = "东湖", waterType = "水库", bottom = "泥底", rating = 4))
            // A plan for tomorrow still counts as planned at its spot.
            repo.saveTrip(TripEntity(spotId = id, dateMillis = System.currentTimeMillis() + 86_400_000L, spotNameSnapshot = "东湖",
                status = "planned", timePeriod = "清晨", remark = "带伞\n早点到"), emptyList())
            // A draft at the spot with 1.5 + 0.8 = 2.3 kg of fish.
            repo.saveTrip(TripEntity(spotId = id, status = "draft", durationMinutes = 90),
                listOf(CatchEntity(species = "鲫鱼", totalWeightKg = 1.5), CatchEntity(species = "鲤鱼", totalWeightKg = 0.8)))
            // An ended trip with no spotId; its 9.0 kg must not count toward the spot.
            repo.saveTrip(TripEntity(status = "ended"), listOf(CatchEntity(species = "鲫鱼", totalWeightKg = 9.0)))
            id
        }
        // Pausing and resuming makes the tab reload its counts and lists.
        c.pause().resume()
        // The counts are 1 planned trip, 1 draft and 1 archived spot.
        idleUntil { text(a, R.id.tab_planned) == "待出钓 (1)" }
        assertEquals("草稿记录 (1)", text(a, R.id.tab_draft))
        assertEquals("归档钓点 (1)", text(a, R.id.tab_archive))
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty_panel).visibility)
        val list = a.findViewById<RecyclerView>(R.id.list_main)
        // Forces a measure and a 1000 by 3000 px layout so the RecyclerView creates its first row.
        // Measuring with 0 means UNSPECIFIED for both axes.
        fun row(): View { list.measure(0, 0); list.layout(0, 0, 1000, 3000); return list.getChildAt(0) }
        assertEquals("清晨", row().findViewById<TextView>(R.id.chip_time).text)
        // Only the remark's first line is shown, cut at the line break.
        assertEquals("带伞", row().findViewById<TextView>(R.id.remark).text)

        a.findViewById<View>(R.id.tab_archive).performClick()
        // Water type and bottom are joined with " · ".
        assertEquals("水库 · 泥底", row().findViewById<TextView>(R.id.env).text)
        // The stats read planned 1, 2 trips at the spot (the plan and the draft), 2.3 kg from the
        // draft alone, and rating 4.
        assertEquals("待出钓 1 · 记录 2 · 渔获 2.3 kg · 评分 4", row().findViewById<TextView>(R.id.stats).text)
        row().performClick()
        // Tapping a spot row opens the spot detail with its id as "spot_id".
        assertEquals(spotId, started(a).getLongExtra("spot_id", 0))
    }

    @Test fun spotEditor_refusesBlankNameAndSavesSpot() {
        val a = Robolectric.buildActivity(SpotEditorActivity::class.java, SpotEditorActivity.intent(app)).setup().get()
        // Saving with an empty name shows a toast, keeps the screen open and stores nothing.
        a.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(a.getString(R.string.spot_name_required), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(0, runBlocking { repo.spotCount() })

        // The surrounding spaces are trimmed; the stored name is checked below.
        a.findViewById<TextView>(R.id.input_name).text = " 西河湾 "
        a.findViewById<TextView>(R.id.input_water).text = "河流"
        a.findViewById<TextView>(R.id.input_depth).text = "2米"
        a.findViewById<RatingBar>(R.id.rating).rating = 3f
        a.findViewById<View>(R.id.btn_save).performClick()
        // A successful save finishes the editor.
        idleUntil { a.isFinishing }
        val spot = runBlocking { repo.getSpots() }.single()
        // A bottom left blank is stored as "", and a rating of 3f is stored as 3.
        assertEquals(listOf("西河湾", "河流", "2米", "", "3"), listOf(spot.name, spot.waterType, spot.depth, spot.bottom, "${spot.rating}"))
    }

    @Test fun spotDetail_listsPlannedTripsAndLogsTripWithSpotChosen() {
        val (spotId, tripId) = runBlocking {
            val id = repo.spotDao().insert(SpotEntity(name = "东湖"))
            // saveTrip returns the new trip's id, which the detail row must pass on.
            id to repo.saveTrip(TripEntity(spotId = id, status = "planned", timePeriod = "傍晚", method = "路亚"), emptyList())
        }
        val a = Robolectric.buildActivity(SpotDetailActivity::class.java, SpotDetailActivity.intent(app, spotId)).setup().get()
        val trips = a.findViewById<LinearLayout>(R.id.planned_trips)
        // Waits for the spot's one planned trip to be listed.
        idleUntil { trips.childCount == 1 }
        assertEquals("待出钓 1 次", text(a, R.id.planned_count))
        // The row ends with the time period and method, joined with " · ".
        assertEquals(true, (trips.getChildAt(0) as TextView).text.endsWith("傍晚 · 路亚"))
        trips.getChildAt(0).performClick()
        started(a).let {
            assertEquals(TripDetailActivity::class.java.name, it.component!!.className)
            // The detail screen receives the trip id as "id".
            assertEquals(tripId, it.getLongExtra("id", 0))
        }

        a.findViewById<View>(R.id.btn_log_trip).performClick()
        // The editor is built from the exact intent the button sent, so any preselected spot comes
        // from that intent.
        val editor = Robolectric.buildActivity(TripEditorActivity::class.java, started(a)).setup().get()
        // The spot picker must preselect this spot once loading ends.
        idleUntil { text(editor, R.id.spot_picker) == "东湖" }
        editor.findViewById<View>(R.id.btn_save_ended).performClick()
        idleUntil { editor.isFinishing }
        // Exactly one ended trip must exist, tied to the spot by both id and name snapshot.
        val logged = runBlocking { repo.tripDao().getEnded() }.single()
        assertEquals(spotId to "东湖", logged.spotId to logged.spotNameSnapshot)
    }
}
