/*
 * Builds a screen for planning a fishing trip and saves the result as a trip with status
 * "planned". onCreate loads the solar-term and preset data, shows the current term, and fills chip
 * groups for date, time, method, target and remark snippets. Picking a preset from the list copies
 * its values into those chips and fields. Saved spots load in a coroutine and become tap-to-fill
 * rows. savePlan reads whatever is currently checked or typed, folds the target and preset id into
 * the remark, and stores a TripEntity through journalRepository before closing the screen.
 */
package com.example.androidemptyproject.ui.journal

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.util.SolarTermUtil
import com.example.androidemptyproject.util.TripPlanPreset
import com.example.androidemptyproject.util.TripPlanPresetsUtil
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.Calendar
import kotlinx.coroutines.launch

/** 行程规划 */
class TripPlanCreateActivity : AppCompatActivity() {

    private lateinit var root: View
    /**
     * Set only by applyPreset; savePlan writes it into the remark and the tags when it is
     * non-null.
     */
    private var selectedPresetId: String? = null
    /**
     * Starts as the current time; a date chip click replaces it with 07:00 on the chosen day.
     */
    private var planDateMillis: Long = System.currentTimeMillis()
    /**
     * Set only when a saved-spot row is tapped; stays null for a spot name typed by hand.
     */
    private var selectedSpotId: Long? = null
    /**
     * Snippets whose remark chips are checked, in the order they were checked, since mutableSetOf
     * keeps insertion order; syncRemarkFromSnippets writes them into the remark.
     */
    private val selectedSnippets = mutableSetOf<String>()

    private lateinit var inputSpot: TextInputEditText
    private lateinit var inputBait: TextInputEditText
    private lateinit var inputRemark: TextInputEditText
    private lateinit var chipsDate: ChipGroup
    private lateinit var chipsTime: ChipGroup
    private lateinit var chipsTarget: ChipGroup
    private lateinit var chipsMethod: ChipGroup
    private lateinit var chipsRemark: ChipGroup
    private lateinit var spotChipsHost: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.plan_hero_title)
            setNavigationOnClickListener { finish() }
        }

        val container = findViewById<ViewGroup>(R.id.content)
        root = layoutInflater.inflate(R.layout.activity_trip_plan_create, container, false)
        container.addView(root)

        // Both loads must run before currentTerm() and before the option lists are read by the
        // bind calls below.
        SolarTermUtil.load(this)
        TripPlanPresetsUtil.load(this)
        val term = SolarTermUtil.currentTerm()

        root.findViewById<TextView>(R.id.term_banner).text =
            getString(R.string.plan_term_banner, term.name, term.recommendFish, term.bestLayer)

        inputSpot = root.findViewById(R.id.input_spot)
        inputBait = root.findViewById(R.id.input_bait)
        inputRemark = root.findViewById(R.id.input_remark)
        chipsDate = root.findViewById(R.id.chips_date)
        chipsTime = root.findViewById(R.id.chips_time)
        chipsTarget = root.findViewById(R.id.chips_target)
        chipsMethod = root.findViewById(R.id.chips_method)
        chipsRemark = root.findViewById(R.id.chips_remark)
        spotChipsHost = root.findViewById(R.id.spot_chips)

        bindDateChips()
        bindOptionChips(TripPlanPresetsUtil.timeOptions, chipsTime, TripPlanPresetsUtil.timeOptions.firstOrNull())
        // The method group starts on "台钓" only if that label is one of methodOptions; otherwise no
        // chip starts checked.
        bindOptionChips(TripPlanPresetsUtil.methodOptions, chipsMethod, "台钓")
        bindTargetChips(term.recommendFish)
        bindRemarkSnippets()
        // Presets get the term's bait hint, or the term tip when the hint is blank, while savePlan
        // below gets the raw baitHint.
        bindPresets(term.baitHint.ifBlank { term.gearTip })

        // Spot rows appear only after the repository returns, so the spot area is empty until
        // then.
        lifecycleScope.launch {
            val spots = journalRepository(this@TripPlanCreateActivity).getSpots()
            bindSpotChips(spots)
        }

        root.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            savePlan(term.baitHint)
        }
    }

    /**
     * Offsets are days from today; the weekend offset comes from daysUntilWeekend.
     */
    private fun bindDateChips() {
        val options = listOf(
            R.string.plan_date_today to 0,
            R.string.plan_date_tomorrow to 1,
            R.string.plan_date_weekend to daysUntilWeekend()
        )
        // Index 0 ("today") is checked by default, but planDateMillis stays at the current time
        // until a chip is actually clicked.
        options.forEachIndexed { index, (labelRes, offset) ->
            chipsDate.addView(choiceChip(getString(labelRes), index == 0).apply {
                setOnClickListener {
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DAY_OF_YEAR, offset)
                    cal.set(Calendar.HOUR_OF_DAY, 7)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    planDateMillis = cal.timeInMillis
                }
            })
            if (index == 0) {
                (chipsDate.getChildAt(0) as Chip).isChecked = true
                planDateMillis = Calendar.getInstance().timeInMillis
            }
        }
    }

    /**
     * Counts days to the next Saturday, returning 0 on Saturday itself.
     */
    private fun daysUntilWeekend(): Int {
        val cal = Calendar.getInstance()
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        // Adding 7 keeps the value non-negative before the modulo. On Wednesday (4) this gives
        // (7-4+7)%7 = 3, and on Sunday (1) it gives 6.
        return (Calendar.SATURDAY - dow + 7) % 7
    }

    /**
     * Checks the chip whose label equals selected; a null selected leaves every chip unchecked.
     */
    private fun bindOptionChips(
        options: List<String>,
        group: ChipGroup,
        selected: String?
    ) {
        options.forEach { label ->
            val chip = choiceChip(label, label == selected)
            group.addView(chip)
            if (label == selected) {
                chip.isChecked = true
            }
        }
    }

    /**
     * The one option containing "渔历" is shown as "今日·" plus the term's fish and checked by
     * default; applyPreset later finds it again by the "今日" text.
     */
    private fun bindTargetChips(termFish: String) {
        TripPlanPresetsUtil.targetOptions.forEach { label ->
            val display = if (label.contains("渔历")) "今日·$termFish" else label
            chipsTarget.addView(choiceChip(display, label.contains("渔历")))
            if (label.contains("渔历")) {
                (chipsTarget.getChildAt(chipsTarget.childCount - 1) as Chip).isChecked = true
            }
        }
    }

    private fun bindRemarkSnippets() {
        TripPlanPresetsUtil.remarkSnippets.forEach { snippet ->
            chipsRemark.addView(Chip(this).apply {
                text = snippet
                isCheckable = true
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedSnippets.add(snippet) else selectedSnippets.remove(snippet)
                    syncRemarkFromSnippets()
                }
            })
        }
    }

    /**
     * Rebuilds the remark from hand-typed lines plus one "· snippet" line per selected snippet.
     * Any line equal to a snippet, with or without the "· " prefix, counts as inserted and is
     * dropped, even if typed by hand. Example: text "带伞\n· 带水" with 带水 and 防晒 selected gives
     * "带伞\n· 带水\n· 防晒".
     */
    private fun syncRemarkFromSnippets() {
        // Drop previously inserted snippet lines, then append the current selection
        val base = inputRemark.text?.toString().orEmpty()
            .lines()
            .filter { line -> !TripPlanPresetsUtil.remarkSnippets.any { line.removePrefix("· ") == it } }
            .joinToString("\n")
            .trim()
        val snippets = selectedSnippets.joinToString("\n") { "· $it" }
        // Blank parts are skipped, so an empty base does not leave a leading newline.
        inputRemark.setText(listOf(base, snippets).filter { it.isNotBlank() }.joinToString("\n"))
    }

    private fun bindPresets(termBait: String) {
        val list = root.findViewById<RecyclerView>(R.id.preset_list)
        val adapter = PresetAdapter(TripPlanPresetsUtil.allPresets()) { preset ->
            applyPreset(preset, termBait)
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    /**
     * Copies a preset's values into the form. It only checks chips and never unchecks them, so
     * snippets checked earlier stay selected.
     */
    private fun applyPreset(preset: TripPlanPreset, termBait: String) {
        selectedPresetId = preset.id
        selectChipByText(chipsTime, preset.timePeriod)
        selectChipByText(chipsMethod, preset.method)
        // resolveBait is given the preset's bait and the term bait passed from onCreate.
        inputBait.setText(TripPlanPresetsUtil.resolveBait(preset.bait, termBait))
        // "term" means the term-based target chip; if no chip text contains "今日", the first target
        // chip is used.
        if (preset.targetFish == "term") {
            val index = (0 until chipsTarget.childCount)
                .firstOrNull { idx -> (chipsTarget.getChildAt(idx) as? Chip)?.text?.toString()?.contains("今日") == true }
                ?: 0
            (chipsTarget.getChildAt(index) as? Chip)?.isChecked = true
        } else {
            if (preset.targetFish.isNotBlank()) selectChipByText(chipsTarget, preset.targetFish)
        }
        val checklistNote = if (preset.checklist.isNotEmpty()) {
            "\n" + getString(R.string.plan_checklist_format, preset.checklist.joinToString("、"))
        } else ""
        // Replaces the whole remark, including snippet lines added earlier.
        inputRemark.setText(preset.remark + checklistNote)
        preset.checklist.forEach { item ->
            for (i in 0 until chipsRemark.childCount) {
                val chip = chipsRemark.getChildAt(i) as? Chip ?: continue
                if (chip.text == item) {
                    // Checking a snippet chip fires its OnCheckedChangeListener when its state
                    // changes, which adds the snippet and calls syncRemarkFromSnippets. That
                    // appends "· item" lines after the text set just above.
                    chip.isChecked = true
                    selectedSnippets.add(item)
                }
            }
        }
        (root.findViewById<RecyclerView>(R.id.preset_list).adapter as? PresetAdapter)?.selectedId = preset.id
    }

    private fun selectChipByText(group: ChipGroup, text: String) {
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i) as? Chip ?: continue
            // A prefix match also counts, so a preset value can select a chip whose label only
            // begins with it. Every matching chip in the group is checked.
            if (chip.text == text || chip.text.toString().startsWith(text)) {
                chip.isChecked = true
            }
        }
    }

    /**
     * The one row currently highlighted, so the next tap can restore its style.
     */
    private var lastSpotChip: TextView? = null

    private fun bindSpotChips(spots: List<SpotEntity>) {
        spotChipsHost.removeAllViews()
        val inflater = LayoutInflater.from(this)
        // Shows at most the first 8 spots in the order getSpots returns them.
        spots.take(8).forEach { spot ->
            val row = inflater.inflate(R.layout.item_plan_spot_pick, spotChipsHost, false) as TextView
            row.text = spot.name
            row.setOnClickListener {
                selectedSpotId = spot.id
                inputSpot.setText(spot.name)
                highlightSpotChip(row)
            }
            spotChipsHost.addView(row)
        }
        // With no saved spots, a single "new spot" row is shown that only moves focus to the spot
        // field.
        if (spots.isEmpty()) {
            val row = inflater.inflate(R.layout.item_plan_spot_pick, spotChipsHost, false) as TextView
            row.text = getString(R.string.plan_spot_new)
            row.setOnClickListener { inputSpot.requestFocus() }
            spotChipsHost.addView(row)
        }
    }

    /**
     * Puts the previous row back to the badge style and brand colour, then gives the tapped row
     * the primary style.
     */
    private fun highlightSpotChip(chip: TextView) {
        lastSpotChip?.setBackgroundResource(R.drawable.bg_read_badge)
        lastSpotChip?.setTextColor(ContextCompat.getColor(this, R.color.brand_primary))
        chip.setBackgroundResource(R.drawable.bg_primary_button)
        chip.setTextColor(ContextCompat.getColor(this, R.color.white))
        lastSpotChip = chip
    }

    private fun choiceChip(label: String, checked: Boolean): Chip =
        Chip(this).apply {
            text = label
            isCheckable = true
            isChecked = checked
        }

    /**
     * Returns early with a toast if the spot name is blank after trimming; nothing is saved.
     */
    private fun savePlan(termBait: String) {
        val spot = inputSpot.text?.toString()?.trim().orEmpty()
        if (spot.isEmpty()) {
            Toast.makeText(this, R.string.plan_spot_required, Toast.LENGTH_SHORT).show()
            return
        }
        val timePeriod = checkedLabel(chipsTime)
        val method = checkedLabel(chipsMethod)
        val target = checkedLabel(chipsTarget)
        // An empty bait field falls back to resolveBait("bait_hint", termBait).
        val bait = inputBait.text?.toString()?.ifBlank { null }
            ?: TripPlanPresetsUtil.resolveBait("bait_hint", termBait)
        // Target and preset id are added as extra lines after the typed remark. Example: remark
        // "带伞", target "鲫鱼", preset "p1" gives "带伞\n目标：鲫鱼\n模板：p1".
        val remark = buildString {
            append(inputRemark.text?.toString().orEmpty())
            if (target.isNotBlank()) {
                if (isNotEmpty()) append("\n")
                append("目标：$target")
            }
            selectedPresetId?.let {
                if (isNotEmpty()) append("\n")
                append("模板：$it")
            }
        }
        // Stored as a comma-joined string, e.g. "from_plan,p1".
        val tags = mutableListOf("from_plan")
        selectedPresetId?.let { tags.add(it) }

        // The toast and finish() run only after saveTrip returns; the trip is dated planDateMillis.
        // A picked spot is linked only while the spot field still holds its name.
        lifecycleScope.launch {
            journalRepository(this@TripPlanCreateActivity).saveTrip(
                TripEntity(
                    dateMillis = planDateMillis,
                    spotId = selectedSpotId.takeIf { lastSpotChip?.text?.toString() == spot },
                    spotNameSnapshot = spot,
                    method = method,
                    bait = bait,
                    remark = remark,
                    tags = tags.joinToString(","),
                    status = "planned",
                    timePeriod = timePeriod
                ),
                emptyList()
            )
            Toast.makeText(
                this@TripPlanCreateActivity,
                R.string.plan_saved_toast,
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    /**
     * Returns the text of the group's checked chip, or an empty string when checkedChipId is
     * View.NO_ID.
     */
    private fun checkedLabel(group: ChipGroup): String {
        val id = group.checkedChipId
        if (id == View.NO_ID) return ""
        return group.findViewById<Chip>(id)?.text?.toString().orEmpty()
    }

    /**
     * Lists presets and marks the one whose id equals selectedId with a card background and bold
     * title.
     */
    private class PresetAdapter(
        private val items: List<TripPlanPreset>,
        private val onPick: (TripPlanPreset) -> Unit
    ) : RecyclerView.Adapter<PresetAdapter.VH>() {

        /**
         * Any change rebinds every row, so the previous and new selection both update.
         */
        var selectedId: String? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val root: View = v.findViewById(R.id.root)
            val icon: ImageView = v.findViewById(R.id.icon)
            val title: TextView = v.findViewById(R.id.title)
            val subtitle: TextView = v.findViewById(R.id.subtitle)
            val checklist: TextView = v.findViewById(R.id.checklist)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_plan_preset, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.subtitle.text = item.subtitle
            // The checklist line is always formatted, even for a preset with an empty checklist.
            holder.checklist.text = holder.itemView.context.getString(
                R.string.plan_checklist_format,
                item.checklist.joinToString("、")
            )
            holder.icon.setImageResource(iconRes(item.icon))
            val selected = item.id == selectedId
            holder.root.setBackgroundResource(
                if (selected) R.drawable.bg_section_card else R.drawable.bg_page_card
            )
            holder.title.setTypeface(
                Typeface.create(holder.title.typeface, Typeface.NORMAL),
                if (selected) Typeface.BOLD else Typeface.NORMAL
            )
            // Sets the selection before calling onPick; applyPreset then assigns the same id
            // again.
            holder.itemView.setOnClickListener {
                selectedId = item.id
                onPick(item)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Maps a preset's icon key to a drawable; unknown keys get the spot icon.
         */
        private fun iconRes(key: String): Int =
            when (key) {
                "fish" -> R.drawable.img_almanac_icon_fish
                "journal" -> R.drawable.ic_mine_journal
                "lure" -> R.drawable.ic_plan_lure
                "spot" -> R.drawable.ic_plan_spot
                "night" -> R.drawable.ic_plan_night
                "almanac_time" -> R.drawable.ic_plan_time
                else -> R.drawable.ic_plan_spot
            }
    }
}
