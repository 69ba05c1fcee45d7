/*
 * Builds a form for creating or editing one trip record and its catch rows, then writes everything
 * to the journal repository in a single call. The form sits inside a toolbar layout, and a
 * three-step stepper only toggles which section is visible, so every field stays in the view tree.
 * Spots load in a coroutine that then applies any preset spot and, for an existing trip, fills the
 * form. The fields `tripId`, `spots`, `spotLabels` and `selectedSpotIndex` carry state from
 * loading through the pickers to `save`. `save` reads all inputs straight from the views.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * 出钓记录编辑器（分段仅作界面展示，保存时一次性提交全部内容）。
 */
class TripEditorActivity : AppCompatActivity() {

    /**
     * Intent extra keys; `intent()` writes them and `onCreate` reads them back with the same
     * defaults.
     */
    companion object {
        private const val EXTRA_TRIP_ID = "trip_id"
        private const val EXTRA_SPECIES = "species"
        private const val EXTRA_SPOT_ID = "spot_id"

        /**
         * A `tripId` of 0 opens an empty form for a new trip, and a `spotId` of 0 means no spot is
         * preselected. `presetSpecies` is copied into every catch row added by the button, not
         * only the first.
         */
        fun intent(
            context: Context,
            tripId: Long = 0L,
            presetSpecies: String? = null,
            spotId: Long = 0L,
        ): Intent =
            Intent(context, TripEditorActivity::class.java)
                .putExtra(EXTRA_TRIP_ID, tripId)
                .putExtra(EXTRA_SPECIES, presetSpecies)
                .putExtra(EXTRA_SPOT_ID, spotId)
    }

    /**
     * Stays 0 for a new trip, and is passed unchanged as the `TripEntity` id on save.
     */
    private var tripId = 0L
    private var spots: List<SpotEntity> = emptyList()
    private var spotLabels: List<String> = emptyList()
    /**
     * Indexes `spots`, not `spotLabels`, because the labels carry one extra leading entry; -1
     * means no existing spot is chosen.
     */
    private var selectedSpotIndex: Int = -1
    /** The stored trip's date, set by `loadTrip`; null for a new trip, which `save` dates now. */
    private var storedDateMillis: Long? = null

    /**
     * The last entry is the literal that `save` falls back to when the period picker is blank.
     */
    private val periods = listOf("清晨", "白天", "午后", "傍晚", "夜间", "未标注")
    private lateinit var spotPicker: MaterialAutoCompleteTextView
    private lateinit var periodPicker: MaterialAutoCompleteTextView
    private lateinit var catchesContainer: LinearLayout
    /**
     * Ranges from 1 to 3, is changed only by the stepper buttons, and never affects what `save`
     * reads.
     */
    private var editorStep = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "记出钓"
        toolbar.setNavigationOnClickListener { finish() }
        val root = findViewById<ViewGroup>(R.id.content)
        val body = layoutInflater.inflate(R.layout.activity_trip_editor, root, false)
        root.addView(body)
        catchesContainer = body.findViewById(R.id.catches_container)
        spotPicker = body.findViewById(R.id.spot_picker)
        periodPicker = body.findViewById(R.id.period)
        // Shows the first period until `loadTrip` replaces it.
        setupDropdown(periodPicker, periods, 0)

        val presetSpecies = intent.getStringExtra(EXTRA_SPECIES)
        tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0L)
        val presetSpotId = intent.getLongExtra(EXTRA_SPOT_ID, 0L)
        body.findViewById<MaterialButton>(R.id.btn_add_catch).setOnClickListener {
            addCatchRow(presetSpecies)
        }
        // Gives a new trip one empty row straight away; `loadTrip` clears this row before
        // rebuilding the list.
        addCatchRow(presetSpecies)
        body.findViewById<MaterialButton>(R.id.btn_save_ended).setOnClickListener { save("ended", body) }
        body.findViewById<MaterialButton>(R.id.btn_save_draft).setOnClickListener { save("draft", body) }
        setupStepper(body)

        // The steps in this coroutine run in order: spots must be loaded before the preset and
        // `loadTrip` can map a spot id to an index. If both a preset spot and a trip spot exist,
        // the trip's spot is applied last and wins.
        lifecycleScope.launch {
            spots = journalRepository().getSpots()
            spotLabels = listOf("不选已有钓点") + spots.map { it.name }
            setupDropdown(spotPicker, spotLabels, 0)
            // 第 0 项为"不选已有钓点"，因此钓点下标需减一
            spotPicker.setOnItemClickListener { _, _, position, _ ->
                selectedSpotIndex = position - 1
            }
            // Example: if the preset spot is found at index 2 of `spots`, index 2 is stored and
            // label 3 is shown, because of the leading label.
            if (presetSpotId > 0L) {
                val idx = spots.indexOfFirst { it.id == presetSpotId }
                if (idx >= 0) {
                    selectedSpotIndex = idx
                    spotPicker.setText(spotLabels[idx + 1], false)
                }
            }
            if (tripId > 0L) loadTrip(body)
        }
    }

    /**
     * Sections are only hidden with GONE, never removed, so values entered on any step are still
     * read by `save`.
     */
    private fun setupStepper(body: View) {
        val s1 = body.findViewById<LinearLayout>(R.id.step_section_1)
        val s2 = body.findViewById<LinearLayout>(R.id.step_section_2)
        val s3 = body.findViewById<LinearLayout>(R.id.step_section_3)
        val l1 = body.findViewById<TextView>(R.id.step_label_1)
        val l2 = body.findViewById<TextView>(R.id.step_label_2)
        val l3 = body.findViewById<TextView>(R.id.step_label_3)
        val prev = body.findViewById<MaterialButton>(R.id.btn_step_prev)
        val next = body.findViewById<MaterialButton>(R.id.btn_step_next)
        // Redraws everything from `editorStep`: section visibility, the prev/next buttons, which
        // are hidden at the ends, and a bold brand-coloured label for the current step.
        fun paint() {
            s1.visibility = if (editorStep == 1) View.VISIBLE else View.GONE
            s2.visibility = if (editorStep == 2) View.VISIBLE else View.GONE
            s3.visibility = if (editorStep == 3) View.VISIBLE else View.GONE
            prev.visibility = if (editorStep > 1) View.VISIBLE else View.GONE
            next.visibility = if (editorStep < 3) View.VISIBLE else View.GONE
            next.text = getString(R.string.trip_editor_next)
            val idle = getColor(R.color.text_gray)
            l1.setTypeface(null, if (editorStep == 1) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            l2.setTypeface(null, if (editorStep == 2) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            l3.setTypeface(null, if (editorStep == 3) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            val brand = getColor(R.color.brand_primary)
            l1.setTextColor(if (editorStep == 1) brand else idle)
            l2.setTextColor(if (editorStep == 2) brand else idle)
            l3.setTextColor(if (editorStep == 3) brand else idle)
        }
        paint()
        prev.setOnClickListener {
            if (editorStep > 1) { editorStep--; paint() }
        }
        next.setOnClickListener {
            if (editorStep < 3) { editorStep++; paint() }
        }
    }

    /**
     * `coerceIn` keeps an out-of-range default inside the list; an empty list leaves the text
     * untouched.
     */
    private fun setupDropdown(view: MaterialAutoCompleteTextView, items: List<String>, defaultIndex: Int) {
        val adapter = ArrayAdapter(this, R.layout.item_dropdown, items)
        view.setAdapter(adapter)
        if (items.isNotEmpty()) view.setText(items[defaultIndex.coerceIn(items.indices)], false)
    }

    /**
     * If no trip is found it returns quietly, leaving the default form, while `tripId` stays set
     * so a later save still uses that id.
     */
    private suspend fun loadTrip(body: View) {
        val trip = journalRepository().getTripWithCatches(tripId) ?: return
        storedDateMillis = trip.trip.dateMillis
        body.findViewById<TextInputEditText>(R.id.spot_name).setText(trip.trip.spotNameSnapshot)
        // A stored duration of 0 is shown as an empty field, which `save` turns back into 0.
        body.findViewById<TextInputEditText>(R.id.duration).setText(
            if (trip.trip.durationMinutes > 0) trip.trip.durationMinutes.toString() else ""
        )
        body.findViewById<TextInputEditText>(R.id.method).setText(trip.trip.method)
        body.findViewById<TextInputEditText>(R.id.bait).setText(trip.trip.bait)
        body.findViewById<TextInputEditText>(R.id.remark).setText(trip.trip.remark)
        // Checks for the same tag names that `save` writes.
        body.findViewById<Chip>(R.id.tag_night).isChecked = trip.trip.tags.contains("night")
        body.findViewById<Chip>(R.id.tag_match).isChecked = trip.trip.tags.contains("match")
        // An unknown stored period gives -1, which is clamped to 0, so the first period is shown
        // rather than the fallback label.
        val pIdx = periods.indexOf(trip.trip.timePeriod).coerceAtLeast(0)
        periodPicker.setText(periods[pIdx], false)
        // A null spot id, or one no longer in `spots`, leaves the picker as the preset left it.
        trip.trip.spotId?.let { sid ->
            val idx = spots.indexOfFirst { it.id == sid }
            if (idx >= 0) {
                selectedSpotIndex = idx
                spotPicker.setText(spotLabels.getOrNull(idx + 1) ?: "", false)
            }
        }
        // Clears the initial empty row so saved catches are not shown after it.
        catchesContainer.removeAllViews()
        if (trip.catches.isEmpty()) {
            addCatchRow(null)
        } else {
            // A null weight becomes an empty field and the count is shown as text.
            trip.catches.forEach { c ->
                addCatchRow(c.species, c.count.toString(), c.totalWeightKg?.toString().orEmpty(), c.released)
            }
        }
    }

    /**
     * Each row is labelled by its position at insertion, so the third row added is numbered 3.
     */
    private fun addCatchRow(species: String? = null, count: String = "", weight: String = "", released: Boolean = false) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_catch_editor, catchesContainer, false)
        row.findViewById<TextView>(R.id.catch_index).text = "收获 ${catchesContainer.childCount + 1}"
        row.findViewById<TextInputEditText>(R.id.species).setText(species ?: "")
        row.findViewById<TextInputEditText>(R.id.count).setText(count)
        row.findViewById<TextInputEditText>(R.id.weight).setText(weight)
        row.findViewById<SwitchMaterial>(R.id.released).isChecked = released
        catchesContainer.addView(row)
    }

    private fun save(status: String, body: View) {
        // Blank or non-numeric input gives 0.
        val duration = body.findViewById<TextInputEditText>(R.id.duration).text.toString()
            .toIntOrNull() ?: 0
        val spotNameTyped = body.findViewById<TextInputEditText>(R.id.spot_name).text.toString().trim()
        // A spot id is stored only when a picker entry past the first is chosen; otherwise it is
        // null.
        val spotId = if (selectedSpotIndex >= 0) spots.getOrNull(selectedSpotIndex)?.id else null
        // A typed name takes priority. Otherwise the chosen spot's name is used; with no choice,
        // `getOrNull(-1)` yields null and the name is empty.
        val spotDisplay = spotNameTyped.ifBlank { spots.getOrNull(selectedSpotIndex)?.name.orEmpty() }
        // Example: both chips checked give "night,match", and neither gives an empty string.
        val tags = buildList {
            if (body.findViewById<Chip>(R.id.tag_night).isChecked) add("night")
            if (body.findViewById<Chip>(R.id.tag_match).isChecked) add("match")
        }.joinToString(",")
        // Falls back to the same label that ends the `periods` list.
        val period = periodPicker.text?.toString()?.takeIf { it.isNotBlank() } ?: "未标注"
        // Rows with a blank species are dropped. For the rest, a blank or non-numeric count
        // becomes 1 and a blank weight becomes null, so "2" and "" give a count of 2 and no
        // weight.
        val catches = (0 until catchesContainer.childCount).mapNotNull { i ->
                val row = catchesContainer.getChildAt(i)
                val species = row.findViewById<TextInputEditText>(R.id.species).text.toString().trim()
                if (species.isBlank()) null else {
                    val count = row.findViewById<TextInputEditText>(R.id.count).text.toString().toIntOrNull() ?: 1
                    val weight = row.findViewById<TextInputEditText>(R.id.weight).text.toString().toDoubleOrNull()
                    // Catches are built with tripId 0 and passed together with the trip to the
                    // same `saveTrip` call.
                    CatchEntity(
                        tripId = 0L,
                        species = species,
                        count = count,
                        totalWeightKg = weight,
                        released = row.findViewById<SwitchMaterial>(R.id.released).isChecked,
                    )
                }
            }

        // An edited trip keeps its stored time; a new one is dated now.
        val trip = TripEntity(
            id = tripId,
            dateMillis = storedDateMillis ?: System.currentTimeMillis(),
            spotId = spotId,
            spotNameSnapshot = spotDisplay,
            durationMinutes = duration,
            method = body.findViewById<TextInputEditText>(R.id.method).text.toString(),
            bait = body.findViewById<TextInputEditText>(R.id.bait).text.toString(),
            remark = body.findViewById<TextInputEditText>(R.id.remark).text.toString(),
            tags = tags,
            status = status,
            timePeriod = period,
        )
        // The toast and `finish` run only after the suspending `saveTrip` returns.
        lifecycleScope.launch {
            journalRepository().saveTrip(trip, catches)
            Toast.makeText(this@TripEditorActivity, "已保存", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
