/*
 * Shows three switchable lists in one shared RecyclerView: planned trips, draft trips and saved
 * spots, all read from the journal repository. onViewCreated builds one adapter per tab and wires
 * up the tab buttons. selectTab decides which adapter the list uses, restyles the three buttons
 * and chooses between the list and the empty panel. load runs in lifecycleScope when the view is
 * created and again on every resume; it fetches all three datasets, stores their sizes in the
 * count fields and fills the adapters, then refreshes the tab labels and the empty state. The
 * count fields drive both the labels and the empty check, so they must be set before either
 * refresh runs.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.JournalRepository
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripPlanCreateActivity
import com.example.androidemptyproject.ui.spot.SpotDetailActivity
import com.example.androidemptyproject.ui.spot.SpotEditorActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.journalRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 垂钓点 Tab：待出钓 / 草稿记录 / 归档钓点 三个列表。 */
class SpotFragment : Fragment() {

    /**
     * Selects which of the three adapters is attached to the shared list.
     */
    private enum class SpotTab { PLANNED, DRAFT, ARCHIVE }

    /**
     * Only selectTab writes this; styleTab callers, updateTabLabels and refreshEmptyForCurrentTab
     * all read it.
     */
    private var tab = SpotTab.PLANNED
    /**
     * The lateinit fields below are assigned in onViewCreated, and selectTab and
     * refreshEmptyForCurrentTab use them, so neither may run before that.
     */
    private lateinit var list: RecyclerView
    private lateinit var emptyPanel: View
    /**
     * Each adapter is created once and keeps its items across tab switches, so changing tabs
     * reattaches data already loaded instead of fetching it again.
     */
    private lateinit var plannedAdapter: PlannedTripAdapter
    private lateinit var draftAdapter: DraftTripAdapter
    private lateinit var spotAdapter: SpotArchiveAdapter
    /**
     * Sizes of the most recently loaded lists; they stay zero until the first load finishes, so
     * the current tab shows its empty panel until then.
     */
    private var plannedCount = 0
    private var draftCount = 0
    private var archiveCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_spot, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_spot)
        TabVisuals.bindBanner(view.findViewById(R.id.tab_banner), R.drawable.img_tab_promo_spot, R.string.banner_spot_title, R.string.banner_spot_sub)
        list = view.findViewById(R.id.list_main)
        emptyPanel = view.findViewById(R.id.empty_panel)
        list.layoutManager = LinearLayoutManager(requireContext())
        plannedAdapter = PlannedTripAdapter { openTrip(it) }
        draftAdapter = DraftTripAdapter { openTrip(it) }
        // Starts with no spots and no stats; load later supplies both together through submit.
        spotAdapter = SpotArchiveAdapter(emptyList(), emptyMap()) { openSpot(it) }

        view.findViewById<TextView>(R.id.tab_planned).setOnClickListener { selectTab(SpotTab.PLANNED) }
        view.findViewById<TextView>(R.id.tab_draft).setOnClickListener { selectTab(SpotTab.DRAFT) }
        view.findViewById<TextView>(R.id.tab_archive).setOnClickListener { selectTab(SpotTab.ARCHIVE) }
        view.findViewById<TextView>(R.id.btn_new_spot).setOnClickListener {
            startActivity(SpotEditorActivity.intent(requireContext()))
        }
        view.findViewById<TextView>(R.id.btn_new_plan).setOnClickListener {
            startActivity(Intent(requireContext(), TripPlanCreateActivity::class.java))
        }
        // This runs before load's coroutine delivers any data, so the counts are still zero and
        // the empty panel shows first; load then refreshes it.
        selectTab(SpotTab.PLANNED)
        load()
    }

    /**
     * A reload on every resume picks up trips or spots added or changed in the activities this
     * screen starts.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun selectTab(next: SpotTab) {
        tab = next
        // Only the attached adapter changes here; the data each adapter holds is left as it is.
        list.adapter = when (tab) {
            SpotTab.PLANNED -> plannedAdapter
            SpotTab.DRAFT -> draftAdapter
            SpotTab.ARCHIVE -> spotAdapter
        }
        styleTab(R.id.tab_planned, tab == SpotTab.PLANNED)
        styleTab(R.id.tab_draft, tab == SpotTab.DRAFT)
        styleTab(R.id.tab_archive, tab == SpotTab.ARCHIVE)
        refreshEmptyForCurrentTab()
    }

    private fun styleTab(id: Int, selected: Boolean) {
        // Returns quietly when the fragment has no view, for example after it has been destroyed.
        val tv = view?.findViewById<TextView>(id) ?: return
        // The selected tab gets the primary button background with white bold text; the others get
        // a transparent background with dark, normal-weight text.
        tv.setBackgroundResource(if (selected) R.drawable.bg_primary_button else android.R.color.transparent)
        tv.setTextColor(ContextCompat.getColor(requireContext(), if (selected) R.color.white else R.color.text_dark))
        // The current typeface is passed in at normal weight, so only the bold or normal style
        // changes and the font family stays the same.
        tv.setTypeface(Typeface.create(tv.typeface, Typeface.NORMAL), if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun openTrip(trip: TripEntity) {
        startActivity(TripDetailActivity.intent(requireContext(), trip.id))
    }

    private fun openSpot(spot: SpotEntity) {
        startActivity(SpotDetailActivity.intent(requireContext(), spot.id))
    }

    /**
     * The three repository calls run one after another in the coroutine, which ends with the
     * fragment's lifecycle. The counts are set before submit and before the label and empty
     * refreshes, because those read them.
     */
    private fun load() {
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val planned = repo.getPlannedTrips()
            val draft = repo.getDraftTrips()
            val spots = repo.getSpots()
            plannedCount = planned.size
            draftCount = draft.size
            archiveCount = spots.size

            plannedAdapter.submit(planned)
            draftAdapter.submit(draft)
            // Stats are built from the same spots list that is submitted, so every shown spot id
            // has an entry in the map.
            spotAdapter.submit(spots, buildSpotStats(repo, spots))
            updateTabLabels()
            refreshEmptyForCurrentTab()
        }
    }

    /**
     * Runs two more queries: all trips from getTrips(true) whose spotId matches count as records,
     * and of those the ones whose status is "planned", whatever their date, as planned; the weight
     * sums the catches of the spot's trips. For example, a spot with 2 matching recorded trips,
     * 1 of them planned, and catches of 1.5 and 0.8 kg formats as 1, 2, 2.3 and its rating.
     * Every spot scans the full trip and catch lists, so the cost grows with spots times rows.
     */
    private suspend fun buildSpotStats(repo: JournalRepository, spots: List<SpotEntity>): Map<Long, String> {
        val recorded = repo.getTrips(true)
        val tripSpot = recorded.associate { it.id to it.spotId }
        val catches = repo.allCatches()
        val map = mutableMapOf<Long, String>()
        for (spot in spots) {
            val recordCount = recorded.count { it.spotId == spot.id }
            // This local plannedCount hides the field of the same name; the field is not changed
            // here.
            val plannedCount = recorded.count { it.spotId == spot.id && it.status == "planned" }
            map[spot.id] = getString(
                R.string.spot_stats_format,
                plannedCount,
                recordCount,
                catches.filter { tripSpot[it.tripId] == spot.id }.sumOf { it.totalWeightKg ?: 0.0 },
                spot.rating,
            )
        }
        return map
    }

    /**
     * Rewrites all three labels with the current counts, then reapplies selection styling for the
     * active tab.
     */
    private fun updateTabLabels() {
        view?.findViewById<TextView>(R.id.tab_planned)?.text = tabLabel(R.string.spot_tab_planned_fmt, plannedCount)
        view?.findViewById<TextView>(R.id.tab_draft)?.text = tabLabel(R.string.spot_tab_draft_fmt, draftCount)
        view?.findViewById<TextView>(R.id.tab_archive)?.text = tabLabel(R.string.spot_tab_archive_fmt, archiveCount)
        styleTab(R.id.tab_planned, tab == SpotTab.PLANNED)
        styleTab(R.id.tab_draft, tab == SpotTab.DRAFT)
        styleTab(R.id.tab_archive, tab == SpotTab.ARCHIVE)
    }

    /**
     * Emptiness comes from the count fields, not from asking the adapters.
     */
    private fun refreshEmptyForCurrentTab() {
        val empty = when (tab) {
            SpotTab.PLANNED -> plannedCount == 0
            SpotTab.DRAFT -> draftCount == 0
            SpotTab.ARCHIVE -> archiveCount == 0
        }
        list.visibility = if (empty) View.GONE else View.VISIBLE
        emptyPanel.visibility = if (empty) View.VISIBLE else View.GONE
        // A tab that has items skips rebuilding the empty panel.
        if (!empty) return

        // Each branch fills the panel with its own image, title, message, three tag labels and
        // primary action. The draft tab's action switches to PLANNED and does not start an
        // activity.
        when (tab) {
            SpotTab.PLANNED -> TabVisuals.setupEmptyState(
                emptyPanel,
                R.drawable.img_plan_hero,
                getString(R.string.spot_empty_planned_title),
                getString(R.string.spot_empty_planned_message),
                listOf("对齐渔历", "选模板", "待出钓"),
                getString(R.string.spot_empty_planned_primary),
                onPrimary = {
                    startActivity(Intent(requireContext(), TripPlanCreateActivity::class.java))
                },
            )
            SpotTab.DRAFT -> TabVisuals.setupEmptyState(
                emptyPanel,
                R.drawable.img_empty_log,
                getString(R.string.spot_empty_draft_title),
                getString(R.string.spot_empty_draft_message),
                listOf("到场开记", "写钓获", "继续行程"),
                getString(R.string.spot_empty_draft_primary),
                onPrimary = { selectTab(SpotTab.PLANNED) },
            )
            SpotTab.ARCHIVE -> TabVisuals.setupEmptyState(
                emptyPanel,
                R.drawable.img_empty_spot,
                getString(R.string.spot_empty_archive_title),
                getString(R.string.spot_empty_archive_message),
                listOf("水深底质", "饵料经验", "出钓评分"),
                getString(R.string.spot_empty_archive_primary),
                onPrimary = {
                    startActivity(SpotEditorActivity.intent(requireContext()))
                },
            )
        }
    }

    /**
     * Items are replaced as a whole by submit, and notifyDataSetChanged rebinds every visible row.
     */
    private class PlannedTripAdapter(
        private var items: List<TripEntity> = emptyList(),
        private val onOpen: (TripEntity) -> Unit,
    ) : RecyclerView.Adapter<PlannedTripAdapter.VH>() {

        /**
         * Formats a date as month/day without zero padding, e.g. March 5 becomes "3/5", in the
         * device's default time zone.
         */
        private val monthDay = SimpleDateFormat("M/d", Locale.CHINA)

        fun submit(list: List<TripEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_trip_plan_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val trip = items[position]
            holder.dateBadge.text = monthDay.format(Date(trip.dateMillis))
            // A blank spot name snapshot falls back to the unnamed-spot string; blank time and
            // bait show a dash, and a blank method shows the default label.
            holder.spot.text = trip.spotNameSnapshot.ifBlank { holder.itemView.context.getString(R.string.spot_unnamed) }
            holder.chipTime.text = trip.timePeriod.ifBlank { "—" }
            holder.chipMethod.text = trip.method.ifBlank { "台钓" }
            holder.bait.text = holder.itemView.context.getString(
                R.string.trip_plan_bait_prefix,
                trip.bait.ifBlank { "—" },
            )
            // The remark is trimmed and only its first line is shown, so "bring net\nleave early"
            // displays as "bring net"; a blank remark hides the view entirely.
            val note = trip.remark.trim()
            if (note.isNotBlank()) {
                holder.remark.visibility = View.VISIBLE
                holder.remark.text = note.lines().first()
            } else {
                holder.remark.visibility = View.GONE
            }
            // The listener is set again on every bind, so a recycled row always opens the trip it
            // currently shows.
            holder.itemView.setOnClickListener { onOpen(trip) }
        }

        override fun getItemCount() = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val dateBadge: TextView = v.findViewById(R.id.date_badge)
            val spot: TextView = v.findViewById(R.id.spot)
            val chipTime: TextView = v.findViewById(R.id.chip_time)
            val chipMethod: TextView = v.findViewById(R.id.chip_method)
            val bait: TextView = v.findViewById(R.id.bait)
            val remark: TextView = v.findViewById(R.id.remark)
        }
    }

    /**
     * Handles draft trips; submit replaces the whole list in the same way as the planned adapter.
     */
    private class DraftTripAdapter(
        private var items: List<TripEntity> = emptyList(),
        private val onOpen: (TripEntity) -> Unit,
    ) : RecyclerView.Adapter<DraftTripAdapter.VH>() {

        private val fmt = SimpleDateFormat("M月d日", Locale.CHINA)

        fun submit(list: List<TripEntity>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_trip_draft_card, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val trip = items[position]
            // Shows the number and its unit on two lines, e.g. 90 minutes renders as "90\n分".
            holder.durationBadge.text = "${trip.durationMinutes}\n分"
            holder.spot.text = trip.spotNameSnapshot.ifBlank { holder.itemView.context.getString(R.string.spot_unnamed) }
            // The meta line gets the date formatted as month and day plus the duration again, both
            // passed into the trip_draft_meta format string.
            holder.meta.text = holder.itemView.context.getString(
                R.string.trip_draft_meta,
                fmt.format(Date(trip.dateMillis)),
                trip.durationMinutes,
            )
            holder.itemView.setOnClickListener { onOpen(trip) }
        }

        override fun getItemCount() = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val durationBadge: TextView = v.findViewById(R.id.duration_badge)
            val spot: TextView = v.findViewById(R.id.spot)
            val meta: TextView = v.findViewById(R.id.meta)
        }
    }

    /**
     * Stats are replaced together with items in submit, so rows never mix a new list with an old
     * stats map.
     */
    private class SpotArchiveAdapter(
        private var items: List<SpotEntity> = emptyList(),
        private var stats: Map<Long, String>,
        private val onOpen: (SpotEntity) -> Unit,
    ) : RecyclerView.Adapter<SpotArchiveAdapter.VH>() {

        fun submit(list: List<SpotEntity>, statsMap: Map<Long, String>) {
            items = list
            stats = statsMap
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_spot, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val spot = items[position]
            holder.name.text = spot.name
            // Non-blank environment fields are joined with " · ", e.g. "river", "" and "mud" give
            // "river · mud"; if all three are blank the text becomes "—".
            holder.env.text = listOf(spot.waterType, spot.depth, spot.bottom)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
                .ifBlank { "—" }
            // A spot with no stats entry shows empty text instead of null.
            holder.stats.text = stats[spot.id].orEmpty()
            holder.itemView.setOnClickListener { onOpen(spot) }
        }

        override fun getItemCount() = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val env: TextView = v.findViewById(R.id.env)
            val stats: TextView = v.findViewById(R.id.stats)
        }
    }

}

/**
 * Adds a count suffix only when it is positive: 3 becomes " (3)" and 0 becomes an empty string.
 * The suffix is passed as the argument of the tab's format string.
 */
private fun SpotFragment.tabLabel(id: Int, count: Int): String =
    getString(id, if (count > 0) " ($count)" else "")
