/*
 * Shows one saved spot: its name and fields, how many planned trips point at it and those trips,
 * each opening the trip detail. The action below logs a new trip in the editor with this spot
 * already chosen. Everything is read again on every resume, so a trip planned, changed or deleted
 * in a screen opened from here shows on return.
 */
package com.example.androidemptyproject.ui.spot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class SpotDetailActivity : AppCompatActivity() {

    private var spotId = 0L
    private lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spotId = intent.getLongExtra(EXTRA_SPOT_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.spot_detail_title)
            setNavigationOnClickListener { finish() }
        }
        root = layoutInflater.inflate(R.layout.activity_spot_detail, findViewById(R.id.content), true)
        root.findViewById<MaterialButton>(R.id.btn_log_trip).setOnClickListener {
            startActivity(TripEditorActivity.intent(this, spotId = spotId))
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /** A spot id that is not stored leaves the screen without data. */
    private fun load() {
        lifecycleScope.launch {
            val repo = journalRepository(this@SpotDetailActivity)
            val spot = repo.spotDao().getById(spotId) ?: return@launch
            val trips = repo.tripDao().bySpot(spotId)
            val planned = repo.tripDao().plannedCountForSpot(spotId)

            root.findViewById<TextView>(R.id.spot_name).text = spot.name
            root.findViewById<TextView>(R.id.spot_fields).text = getString(
                R.string.spot_detail_fields,
                spot.waterType.ifBlank { "—" },
                spot.depth.ifBlank { "—" },
                spot.bottom.ifBlank { "—" },
                spot.rating,
            )
            root.findViewById<TextView>(R.id.planned_count).text =
                getString(R.string.spot_detail_planned_fmt, planned)
            val host = root.findViewById<LinearLayout>(R.id.planned_trips)
            host.removeAllViews()
            val fmt = SimpleDateFormat("M/d", Locale.CHINA)
            trips.forEach { trip ->
                val row = layoutInflater.inflate(R.layout.item_spot_trip, host, false) as TextView
                // e.g. "3/5 · 清晨 · 台钓"
                row.text = listOf(fmt.format(Date(trip.dateMillis)), trip.timePeriod, trip.method)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                row.setOnClickListener {
                    startActivity(TripDetailActivity.intent(this@SpotDetailActivity, trip.id))
                }
                host.addView(row)
            }
        }
    }

    companion object {
        private const val EXTRA_SPOT_ID = "spot_id"

        fun intent(context: Context, spotId: Long) =
            Intent(context, SpotDetailActivity::class.java).putExtra(EXTRA_SPOT_ID, spotId)
    }
}
