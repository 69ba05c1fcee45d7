/*
 * Shows one fishing trip read by id from the journal repository, filling a detail layout nested
 * inside a shared toolbar screen. onCreate reads the id, inflates the views and wires the edit,
 * depart and delete buttons; on every resume, load fetches the trip and its catches in a coroutine
 * and binds every field. Delete asks for confirmation before removing the trip and closing. A
 * planned trip can be turned into a draft and opened in the editor. Other screens build the launch
 * intent through the companion's intent helper.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.SolarTermUtil
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class TripDetailActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the intent and shared by every button handler and by load.
     */
    private var tripId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, and that value still reaches the repository calls.
        tripId = intent.getLongExtra(EXTRA_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.trip_detail_title)
        toolbar.setNavigationOnClickListener { finish() }
        // With attachToRoot true, inflate returns the content container rather than the inflated
        // view, so later lookups search the detail views through that container.
        val root = layoutInflater.inflate(R.layout.activity_trip_detail, findViewById(R.id.content), true)

        root.findViewById<MaterialButton>(R.id.btn_edit).setOnClickListener {
            startActivity(TripEditorActivity.intent(this, tripId))
        }
        // Assigned before load runs because load's coroutine reads this lateinit field, and
        // reading it unset would throw.
        btnDepart = root.findViewById(R.id.btn_depart)
        root.findViewById<MaterialButton>(R.id.btn_delete).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.trip_detail_delete)
                .setMessage(R.string.trip_delete_confirm)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    lifecycleScope.launch {
                        journalRepository().deleteTrip(tripId)
                        finish()
                    }
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
    }

    /** Reloads whenever the screen comes back, so an edit made in the editor shows at once. */
    override fun onResume() {
        super.onResume()
        load(findViewById(R.id.content))
    }

    private lateinit var btnDepart: MaterialButton

    private fun load(root: View) {
        lifecycleScope.launch {
            // A null result ends the coroutine early, leaving the inflated layout without trip
            // data.
            val d = journalRepository().getTripWithCatches(tripId) ?: return@launch
            val trip = d.trip
            // The pattern is fixed to the Chinese locale, so the date and full weekday name do not
            // follow the device locale.
            val fmt = SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA)

            root.findViewById<TextView>(R.id.spot_title).text =
                trip.spotNameSnapshot.ifBlank { getString(R.string.spot_unnamed) }
            root.findViewById<TextView>(R.id.status_chip).text = statusLabel(trip.status)

            // 视觉联动：节气
            val solar = root.findViewById<TextView>(R.id.solar_term)
            // The solar term text is always shown, using the term that SolarTermUtil picks for the
            // trip date.
            SolarTermUtil.load(this@TripDetailActivity)
            val term = SolarTermUtil.termForMillis(trip.dateMillis)
            solar.visibility = View.VISIBLE
            solar.text = getString(R.string.trip_detail_solar, term.name)

            // 计划联动：标记来自计划
            root.findViewById<TextView>(R.id.plan_hint).visibility =
                if (trip.tags.contains("from_plan")) View.VISIBLE else View.GONE

            // 信息矩阵
            bindRow(root, R.id.row_date, R.drawable.ic_plan_time, R.string.trip_detail_label_date,
                fmt.format(Date(trip.dateMillis)))
            bindRow(root, R.id.row_time, R.drawable.ic_plan_time, R.string.trip_detail_label_time,
                trip.timePeriod.ifBlank { "—" })
            bindRow(root, R.id.row_method, R.drawable.ic_plan_lure, R.string.trip_detail_label_method,
                trip.method.ifBlank { "—" })
            bindRow(root, R.id.row_bait, R.drawable.img_almanac_icon_bait, R.string.trip_detail_label_bait,
                trip.bait.ifBlank { "—" }, isBait = true)
            // The pending text appears only for a planned trip with zero minutes, while a planned
            // trip with 45 minutes shows the formatted 45.
            val durationText = if (trip.status == "planned" && trip.durationMinutes == 0)
                getString(R.string.trip_detail_duration_pending)
            else getString(R.string.trip_detail_duration_fmt, trip.durationMinutes)
            bindRow(root, R.id.row_duration, R.drawable.ic_mine_journal,
                R.string.trip_detail_label_duration, durationText)

            // 备注（空则隐藏）
            val remarkCard = root.findViewById<View>(R.id.remark_card)
            // The remark is trimmed first, so a remark of only spaces hides the card.
            val remark = trip.remark.trim()
            if (remark.isNotBlank()) {
                remarkCard.visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.remark).text = remark
            } else remarkCard.visibility = View.GONE

            val catchIllus = root.findViewById<ImageView>(R.id.catch_illus)
            val catches = root.findViewById<TextView>(R.id.catches)
            if (d.catches.isEmpty()) {
                catchIllus.setImageResource(R.drawable.img_empty_log)
                catches.text = getString(R.string.trip_detail_catch_empty)
            } else {
                catchIllus.setImageResource(R.drawable.img_almanac_icon_fish)
                // Each catch becomes one block separated by a blank line, for example "species ×
                // 3（2.3 kg） [放流]" when a released catch weighs 2.345 kg, or "—" in the brackets
                // when the weight is null.
                catches.text = d.catches.joinToString("\n\n") {
                    val w = it.totalWeightKg?.let { kg -> "%.1f kg".format(kg) } ?: "—"
                    "${it.species} × ${it.count}（$w）${if (it.released) " [放流]" else ""}"
                }
            }

            // 计划记录：出发按钮（改为草稿并预填编辑页）
            if (trip.status == "planned") {
                btnDepart.visibility = View.VISIBLE
                btnDepart.setOnClickListener {
                    lifecycleScope.launch {
                        // The copy keeps every other field but switches the status to draft and
                        // the date to now, and it passes the existing catches back so they are
                        // saved with the trip before the editor opens on the same id.
                        journalRepository().saveTrip(trip.copy(status = "draft", dateMillis = System.currentTimeMillis()), d.catches)
                        startActivity(TripEditorActivity.intent(this@TripDetailActivity, tripId))
                    }
                }
            } else btnDepart.visibility = View.GONE
        }
    }

    /**
     * Fills one included row by looking up its icon, label and value children under that row's id.
     */
    private fun bindRow(root: View, rowId: Int, iconRes: Int, labelRes: Int, value: String, isBait: Boolean = false) {
        val row = root.findViewById<View>(rowId)
        row.findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
        // Only the bait row switches to CENTER_CROP, and the other rows keep the layout's scale
        // type.
        if (isBait) row.findViewById<ImageView>(R.id.icon).scaleType = ImageView.ScaleType.CENTER_CROP
        row.findViewById<TextView>(R.id.label).setText(labelRes)
        row.findViewById<TextView>(R.id.value).text = value
    }

    /**
     * Any status other than planned or draft, including an empty or unknown one, is shown as
     * ended.
     */
    private fun statusLabel(status: String) =
        when (status) {
            "planned" -> getString(R.string.trip_status_planned)
            "draft" -> getString(R.string.trip_status_draft)
            else -> getString(R.string.trip_status_ended)
        }

    companion object {
        private const val EXTRA_ID = "id"
        /**
         * The key used here is the same one onCreate reads, so callers launch this screen through
         * this helper.
         */
        fun intent(context: Context, tripId: Long) =
            Intent(context, TripDetailActivity::class.java).putExtra(EXTRA_ID, tripId)
    }
}
