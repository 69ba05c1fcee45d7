/*
 * Shows a Sunday-first month grid, shades days that have a recorded trip, and lists the trips of a
 * tapped day. The month buttons shift the shared calendar and redraw the grid. Trip days load once
 * when the view is created. Grid and summary both match days by the yyyy-MM-dd strings from
 * fmtDay.
 */
package com.example.androidemptyproject.ui.fishery

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.journalRepository

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

class FisheryCalendarTabFragment : Fragment() {

    /**
     * The month buttons change this in place; renderCalendar reads its year and month through a
     * clone.
     */
    private var calendar: Calendar = Calendar.getInstance()
    /**
     * This stays null until the first tap, so no summary shows before that.
     */
    private var selectedDay: String? = null
    private val fmtMonth = SimpleDateFormat("yyyy年M月", Locale.CHINA)
    private val fmtDay = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * This stays empty until the load in onViewCreated finishes, so a month change before then
     * draws no shading.
     */
    private var tripDays: Set<String> = emptySet()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_fishery_calendar_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.btn_prev_month).setOnClickListener {
            calendar.add(Calendar.MONTH, -1)
            renderCalendar(view)
        }
        view.findViewById<ImageButton>(R.id.btn_next_month).setOnClickListener {
            calendar.add(Calendar.MONTH, 1)
            renderCalendar(view)
        }
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            tripDays = repo.getTrips().map { fmtDay.format(Date(it.dateMillis)) }.toSet()
            renderCalendar(view)
        }
    }

    private fun renderCalendar(view: View) {
        view.findViewById<TextView>(R.id.month_label).text = fmtMonth.format(calendar.time)
        val grid = view.findViewById<GridLayout>(R.id.calendar_grid)
        grid.removeAllViews()
        // The clone lets the day field be walked from 1 to the month's last day without moving the
        // displayed month.
        val temp = calendar.clone() as Calendar
        temp.set(Calendar.DAY_OF_MONTH, 1)
        // Blank cells before the first day so the week starts on Sunday
        val offset = temp.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
        val maxDay = temp.getActualMaximum(Calendar.DAY_OF_MONTH)
        val todayStr = fmtDay.format(Calendar.getInstance().time)
        repeat(offset) { addDayCell(grid, "", null) }
        for (d in 1..maxDay) {
            temp.set(Calendar.DAY_OF_MONTH, d)
            val dayStr = fmtDay.format(temp.time)
            addDayCell(grid, d.toString(), dayStr, isToday = dayStr == todayStr,
                onClick = {
                    selectedDay = dayStr
                    showDaySummary(view, dayStr)
                }
            )
        }
        // Re-shows the remembered day's summary even after switching to another month, because the
        // summary depends only on the date string.
        selectedDay?.let { showDaySummary(view, it) }
    }

    /**
     * Cells with a null dayStr are blank padding with no centering, padding, badge or click. Zero
     * width with column weight 1 makes the cells in a row share its width equally.
     */
    private fun addDayCell(grid: GridLayout, label: String, dayStr: String?, isToday: Boolean = false, onClick: (() -> Unit)? = null) {
        val cell = TextView(requireContext()).apply {
            text = label
            if (dayStr != null) {
                gravity = Gravity.CENTER
                setPadding(0, 16, 0, 16)
                if (tripDays.contains(dayStr)) {
                    setBackgroundResource(R.drawable.bg_read_badge)
                }
            }
            if (isToday) setTextColor(resources.getColor(R.color.brand_primary, null))
            onClick?.let { action -> setOnClickListener { action() } }
        }
        grid.addView(cell, GridLayout.LayoutParams().apply {
            width = 0
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        })
    }

    private fun showDaySummary(view: View, day: String) {
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            // Each call reloads all trips and keeps those whose date formats to the same day
            // string as the tapped cell.
            val trips = repo.getTrips().filter { fmtDay.format(Date(it.dateMillis)) == day }
            view.findViewById<TextView>(R.id.day_summary).text = if (trips.isEmpty()) {
                getString(R.string.fishery_no_trip_on_day, day)
            } else {
                // Writes one line per trip, with fixed fallback text when the spot name or method
                // is blank.
                trips.joinToString("\n") { t ->
                    "· ${t.spotNameSnapshot.ifBlank { "未登记水岸" }} · ${t.method.ifBlank { "未备注钓法" }}"
                }
            }
        }
    }
}
