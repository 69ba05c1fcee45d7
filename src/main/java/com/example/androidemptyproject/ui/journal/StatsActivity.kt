/*
 * Builds a statistics screen from the journal repository. It shows a text summary of trips, fish
 * count and total weight, horizontal bars for the most-caught species, and the percentage of fish
 * released. All data is read in one lifecycle-scoped coroutine, which fills views that onCreate
 * has already inflated.
 */
package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * 【统计分析】：出钓、尾数、总重 + 品种柱状图（水平条）+ 放流占比。
 */
class StatsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "\u7edf\u8ba1\u5206\u6790"
        toolbar.setNavigationOnClickListener { finish() }

        val content = layoutInflater.inflate(
            R.layout.activity_stats_yisheng,
            findViewById(R.id.content),
            true
        )
        val summaryHead = content.findViewById<TextView>(R.id.summary_head)
        val speciesBars = content.findViewById<LinearLayout>(R.id.species_bars)
        val releaseTv = content.findViewById<TextView>(R.id.release_ratio)

        lifecycleScope.launch {
            val repo = journalRepository()
            val catches = repo.allCatches()
            val summary = repo.summary()

            val headBuilder = StringBuilder()
            headBuilder.appendLine("\u51fa\u9493 ${summary.tripCount} \u6b21")
            headBuilder.appendLine("\u7d2f\u8ba1\u5c3e\u6570 ${summary.totalFish}")
            // The weight is formatted with one decimal place using the device's default locale.
            headBuilder.appendLine("\u603b\u91cd\u91cf ${String.format("%.1f", summary.totalWeightKg)} kg")
            summaryHead.text = headBuilder.toString()

            // Catches are grouped by species, and blank names are merged under one placeholder
            // label. Their counts are summed, sorted largest first and cut to the top eight.
            val bySpecies = catches.groupBy { it.species.ifBlank { "\u672a\u586b" } }
                .mapValues { (_, list) -> list.sumOf { it.count } }
                .entries
                .sortedByDescending { it.value }
                .take(8)

            // The largest count becomes every bar's maximum, so the leading species fills its bar.
            // The value is at least 1, and an empty list also yields 1, which keeps the
            // ProgressBar max positive.
            val maxVal = bySpecies.maxOfOrNull { it.value }?.coerceAtLeast(1) ?: 1
            // Clears any earlier rows so the bars are rebuilt from scratch.
            speciesBars.removeAllViews()
            bySpecies.forEach { (name, count) ->
                val row = LinearLayout(this@StatsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(0, 0, 0, 12)
                }
                val label = TextView(this@StatsActivity).apply {
                    text = "$name \u00b7 $count \u5c3e"
                    setTextColor(getColor(R.color.text_primary))
                }
                row.addView(label)
                // The horizontal style makes the ProgressBar draw as a bar whose filled length is
                // count over maxVal; for example, 5 of 20 fills a quarter.
                val bar = ProgressBar(this@StatsActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = maxVal
                    progress = count
                }
                row.addView(bar)
                speciesBars.addView(row)
            }

            // The total is forced to at least 1 so the division below never divides by zero; with
            // no catches the ratio comes out as 0.
            val totalKeep = catches.sumOf { it.count }.coerceAtLeast(1)
            val releasedCount = catches.filter { it.released }.sumOf { it.count }
            // Integer arithmetic truncates the result: 3 released out of 7 gives 300 / 7 = 42
            // percent.
            val pct = releasedCount * 100 / totalKeep
            releaseTv.text = getString(R.string.stats_release_ratio, pct)

            // When there are no species, only a placeholder line is added to the container that
            // was cleared above.
            if (bySpecies.isEmpty()) {
                speciesBars.addView(TextView(this@StatsActivity).apply {
                    text = "\u6682\u65e0\u9c7c\u83b7\u6570\u636e"
                    setTextColor(getColor(R.color.text_gray))
                })
            }
        }
    }
}
