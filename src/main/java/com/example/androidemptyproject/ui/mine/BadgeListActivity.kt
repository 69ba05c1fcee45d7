/*
 * Builds the badge wall screen by inflating the badge layout into the toolbar screen's content
 * container. A coroutine tied to the activity's lifecycle then gathers journal and encyclopedia
 * counts, hands them to BadgeCalculator, and fills the summary line and a two-column grid. The
 * summary and grid views are looked up before the coroutine starts because it writes to both once
 * the data arrives.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.adapters.BadgeGridAdapter
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class BadgeListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setTitle(R.string.badge_wall_title)
            setNavigationOnClickListener { finish() }
        }
        val root = findViewById<ViewGroup>(R.id.content)
        // Inflating with attachToRoot false keeps the root's layout params on the child, and the
        // explicit addView then attaches it.
        val child = layoutInflater.inflate(R.layout.activity_badge_wall, root, false)
        root.addView(child)

        val summary = child.findViewById<TextView>(R.id.badge_summary)
        val grid = child.findViewById<RecyclerView>(R.id.badge_grid)
        grid.layoutManager = GridLayoutManager(this, 2)

        lifecycleScope.launch {
            val repo = journalRepository()
            // This load has to finish before the count below, which reads
            // EncyclopediaRepository.articles.
            EncyclopediaRepository.load(this@BadgeListActivity)
            // Articles in the "mingren" category that have been read
            val readIds = repo.readProgressDao().getAll().map { it.articleId }.toSet()
            // For example, if three articles are in the mingren category and two of their ids are
            // in readIds, mingrenReadCount is 2.
            val mingrenReadCount = EncyclopediaRepository.articles.count {
                it.categoryId == "mingren" && it.id in readIds
            }
            val list = BadgeCalculator.compute(
                endedTrips = repo.tripDao().getEnded(),
                catches = repo.allCatches(),
                spotCount = repo.spotCount(),
                readHistory = repo.readProgressDao().getAll(),
                floatNoteCount = repo.floatNoteCount(),
                speciesCheckCount = repo.speciesCheckDao().count(),
                pathExamPassed = repo.pathExamDao().passedCount(),
                quizCorrectCount = repo.quizCorrectCount(),
                closedNoteCount = repo.closedSeasonNoteCount(),
                mingrenReadCount = mingrenReadCount
            )
            val unlocked = BadgeCalculator.unlockedCount(list)
            // The format string takes the unlocked count and the total badge count, so with 4 of
            // 12 unlocked both numbers appear.
            summary.text = getString(R.string.badge_wall_summary, unlocked, list.size)
            // The grid has no adapter, and so shows nothing, until every count above has been
            // computed.
            grid.adapter = BadgeGridAdapter(list)
        }
    }
}
