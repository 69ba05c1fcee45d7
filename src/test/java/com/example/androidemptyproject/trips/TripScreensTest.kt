/*
 * Planning a trip, the trip detail and the trip editor, each started from its intent and driven
 * through its views; results are read back through the repository.
 */
package com.example.androidemptyproject.trips

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.resetDatabase
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.journal.TripPlanCreateActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TripScreensTest {

    /**
     * Read through a getter, so every use of repo calls app.journalRepository() again and never
     * holds on to an earlier result.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val repo get() = app.journalRepository()

    /**
     * The tests assert exact row counts (an empty list, single()), so each one depends on starting
     * from the state resetDatabase leaves after the previous test.
     */
    @After fun tearDown() = resetDatabase()

    /**
     * text and type look the view up under v, so they work on a whole screen or on one catch row;
     * type sets the text directly, without key events.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun type(v: View, id: Int, s: String) { v.findViewById<TextView>(id).text = s }
    private fun click(a: AppCompatActivity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * This uses the app's own R.id.content, not android.R.id.content.
     */
    private fun root(a: AppCompatActivity): View = a.findViewById(R.id.content)

    @Test fun planCreate_refusesBlankSpotThenSavesPresetPlan() {
        // Seeds one saved spot, so the spot chip group should end up with exactly one chip.
        runBlocking { repo.spotDao().insert(SpotEntity(name = "西湖")) }
        val a = Robolectric.buildActivity(TripPlanCreateActivity::class.java).setup().get()
        click(a, R.id.btn_save)
        assertEquals(a.getString(R.string.plan_spot_required), ShadowToast.getTextOfLatestToast())
        // An empty getTrips(true) result shows that the refused save wrote nothing.
        assertEquals(0, runBlocking { repo.getTrips(true) }.size)

        // A saved spot picked and then typed over is not linked to the plan.
        val spots = a.findViewById<ViewGroup>(R.id.spot_chips)
        // The chips appear only after a load, so the test waits until the seeded spot is the only
        // chip.
        idleUntil { spots.childCount == 1 && (spots.getChildAt(0) as TextView).text == "西湖" }
        spots.getChildAt(0).performClick()
        type(root(a), R.id.input_spot, "东湖")
        val presets = a.findViewById<RecyclerView>(R.id.preset_list)
        // A RecyclerView creates view holders only once it is measured and laid out; 1000×3000 px
        // gives position 1 a holder.
        presets.measure(0, 0); presets.layout(0, 0, 1000, 3000)
        // The preset at position 1 supplies 傍晚, 路亚, 米诺、亮片 and the template key lure_evening seen
        // in the expected plan.
        presets.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        click(a, R.id.btn_save)
        // The screen finishes after saving, so the plan is read only once that point is reached.
        idleUntil { a.isFinishing }
        val plan = runBlocking { repo.getPlannedTrips() }.single()
        // spotId is null because the picked chip was typed over; tags joins from_plan with the
        // preset's template key.
        assertEquals(listOf(null, "东湖", "傍晚", "路亚", "米诺、亮片", "from_plan,lure_evening"),
            listOf(plan.spotId, plan.spotNameSnapshot, plan.timePeriod, plan.method, plan.bait, plan.tags))
        assertEquals(true, plan.remark.contains("目标：鲈鱼\n模板：lure_evening"))
    }

    @Test fun tripDetail_showsRowsDepartsPlanToDraftAndDeletesAfterConfirm() {
        val id = runBlocking {
            // Seeds a planned trip with one catch; the id returned by saveTrip goes into the
            // detail's intent.
            repo.saveTrip(TripEntity(status = "planned", spotNameSnapshot = "东湖", method = "台钓", bait = "玉米", tags = "from_plan"),
                listOf(CatchEntity(species = "鲫鱼", count = 3, totalWeightKg = 1.2, released = true)))
        }
        val c = Robolectric.buildActivity(TripDetailActivity::class.java, TripDetailActivity.intent(app, id)).setup()
        val a = c.get()
        fun row(rowId: Int) = text(a.findViewById(rowId), R.id.value)
        // Rows fill in after a load, so the test waits for one row before reading the others.
        idleUntil { row(R.id.row_method) == "台钓" }
        // No time is stored, so that row shows —, and a planned trip shows 待出发 in place of a
        // duration.
        assertEquals(listOf("—", "玉米", "待出发"), listOf(row(R.id.row_time), row(R.id.row_bait), row(R.id.row_duration)))
        assertEquals("待出钓", text(root(a), R.id.status_chip))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.plan_hint).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.remark_card).visibility)
        // A catch is shown as species × count with its weight in kg, plus [放流] because released is
        // true.
        assertEquals("鲫鱼 × 3（1.2 kg） [放流]", text(root(a), R.id.catches))

        click(a, R.id.btn_depart)
        // The draft check below runs only after the editor's intent has been started.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(listOf(id), runBlocking { repo.getDraftTrips() }.map { it.id })
        // Departing keeps the plan's single catch.
        assertEquals(1, runBlocking { repo.getTripWithCatches(id)!!.catches.size })
        shadowOf(a).nextStartedActivity.let {
            assertEquals(TripEditorActivity::class.java.name, it.component!!.className)
            assertEquals(id, it.getLongExtra("trip_id", 0))
        }
        // Back from the editor, the detail shows the trip as stored.
        c.pause().resume()
        idleUntil { text(root(a), R.id.status_chip) == "草稿" }
        // The depart button is hidden once the trip is no longer planned.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_depart).visibility)

        click(a, R.id.btn_delete)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button only closes the dialog: the activity stays open and the trip is
        // kept.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(false, a.isFinishing)
        click(a, R.id.btn_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming with the positive button deletes the trip, after which getTripWithCatches
        // returns null, and the screen finishes.
        idleUntil { a.isFinishing }
        assertNull(runBlocking { repo.getTripWithCatches(id) })
    }

    @Test fun tripEditor_savesEndedSkippingBlankSpeciesThenFillsAndSavesDraft() {
        val a = Robolectric.buildActivity(TripEditorActivity::class.java, TripEditorActivity.intent(app)).setup().get()
        type(root(a), R.id.spot_name, "东湖")
        type(root(a), R.id.duration, "120")
        // After one add tap, both child 0 and child 1 of the container are filled below, so it
        // holds at least two catch rows.
        click(a, R.id.btn_add_catch)
        val rows = a.findViewById<LinearLayout>(R.id.catches_container)
        type(rows.getChildAt(0), R.id.species, "鲫鱼")
        type(rows.getChildAt(0), R.id.count, "3")
        // The second row gets a weight but no species; only one catch is stored, so this row is
        // skipped on save.
        type(rows.getChildAt(1), R.id.weight, "2")
        click(a, R.id.tag_night)
        click(a, R.id.btn_save_ended)
        idleUntil { a.isFinishing }
        // single() on getEnded() shows that btn_save_ended wrote exactly one ended trip.
        val ended = runBlocking { repo.tripDao().getEnded() }.single()
        // The typed 120 comes back as durationMinutes 120, and the checked night chip is stored as
        // the tag night.
        assertEquals(listOf("东湖", "120", "night"), listOf(ended.spotNameSnapshot, "${ended.durationMinutes}", ended.tags))
        val catch = runBlocking { repo.getTripWithCatches(ended.id)!!.catches }.single()
        assertEquals("鲫鱼" to 3, catch.species to catch.count)

        // Opening the editor with the trip's id loads that trip; the fields fill after a load, so
        // the test waits on the spot name.
        val b = Robolectric.buildActivity(TripEditorActivity::class.java, TripEditorActivity.intent(app, ended.id)).setup().get()
        idleUntil { text(root(b), R.id.spot_name) == "东湖" }
        val filled = b.findViewById<ViewGroup>(R.id.catches_container)
        // Only the one stored catch becomes a row, so childCount is 1.
        assertEquals(listOf("120", "鲫鱼", "1"), listOf(text(root(b), R.id.duration), text(filled.getChildAt(0), R.id.species), "${filled.childCount}"))
        assertEquals(true, b.findViewById<Chip>(R.id.tag_night).isChecked)
        // Saving as a draft must change the same trip rather than add one: the single draft has
        // the ended trip's id.
        click(b, R.id.btn_save_draft)
        idleUntil { b.isFinishing }
        // The edit keeps the trip's stored date.
        assertEquals(listOf(ended.id to ended.dateMillis), runBlocking { repo.getDraftTrips() }.map { it.id to it.dateMillis })
        // After saving again the trip still has one catch, not two.
        assertEquals(1, runBlocking { repo.getTripWithCatches(ended.id)!!.catches.size })
    }
}
