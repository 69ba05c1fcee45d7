/*
 * Shows one encyclopedia article, chosen by the id in the launching intent, and lets the user
 * favorite it, mark it read, or start a trip log with the article title as the preferred species.
 * onCreate loads the repository, closes the screen if the id is unknown, inflates the article page
 * into the shared toolbar layout, binds its content, then wires buttons. The buttons run
 * coroutines on lifecycleScope against the journal's favorite and read-progress DAOs. Opening the
 * screen also records a read, so the read status appears on every visit.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.util.ArticleSectionBinder
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class ArticleDetailActivity : AppCompatActivity() {

    /**
     * Holds the id from the intent; every coroutine below reads it instead of capturing a local.
     */
    var articleId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        articleId = intent.getStringExtra(EXTRA_ID).orEmpty()
        // The repository is loaded before byId is queried, so the lookup runs against loaded data.
        EncyclopediaRepository.load(this)
        // An unknown id finishes and returns before any view is bound or coroutine launched, so
        // the lateinit fields below are never read unset.
        val article = EncyclopediaRepository.byId(articleId) ?: run {
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.article_toolbar_title)
        toolbar.setNavigationOnClickListener { finish() }

        val content = findViewById<ViewGroup>(R.id.content)
        val page = layoutInflater.inflate(R.layout.activity_article_detail, content, false)
        content.addView(page)
        bindArticle(page, article)
        // These must be assigned before the launch at the end of onCreate, because recordRead ends
        // in updateReadUi, which reads both; a later assignment would throw
        // UninitializedPropertyAccessException.
        tvReadStatus = page.findViewById(R.id.tv_read_status)
        btnRead = page.findViewById(R.id.btn_read)

        val favBtn = page.findViewById<MaterialButton>(R.id.btn_fav)
        // Sets the initial label from the stored favorite state.
        lifecycleScope.launch {
            val fav = journalRepository().favoriteDao().isFavorite(articleId)
            favBtn.text = getString(
                if (fav) R.string.article_action_fav_done else R.string.article_action_fav
            )
        }
        favBtn.setOnClickListener {
            lifecycleScope.launch {
                val dao = journalRepository().favoriteDao()
                // The state is read before toggling, so the new label is the opposite of wasFav: a
                // favorite gets the plain label, a non-favorite gets the done label.
                val wasFav = dao.isFavorite(articleId)
                dao.toggle(articleId)
                favBtn.text = getString(
                    if (wasFav) R.string.article_action_fav else R.string.article_action_fav_done
                )
            }
        }
        btnRead.setOnClickListener {
            lifecycleScope.launch {
                // Writes a progress entry for this article, then refreshes the status line through
                // recordRead.
                journalRepository().readProgressDao().mark(
                    ReadProgressEntity(articleId, 0)
                )
                recordRead()
            }
        }
        // The editor receives the article title as its preferred species.
        page.findViewById<MaterialButton>(R.id.btn_log).setOnClickListener {
            startActivity(
                TripEditorActivity.intent(
                    this,
                    presetSpecies = article.title
                )
            )
        }
        val catchView = page.findViewById<TextView>(R.id.tv_species_catch)
        // Fish species articles show how many catches of that species were logged
        if (article.categoryId == "yulei") {
            // The count line is shown only when at least one catch exists; with zero it keeps the
            // visibility set in the layout.
            lifecycleScope.launch {
                val n = journalRepository().catchCountForSpecies(article.title)
                if (n > 0) {
                    catchView.visibility = View.VISIBLE
                    catchView.text = getString(R.string.species_catch_count, n)
                }
            }
        }

        // Every opening of the screen records a read and shows its time.
        lifecycleScope.launch { recordRead() }
    }

    private lateinit var tvReadStatus: TextView
    private lateinit var btnRead: MaterialButton

    private fun bindArticle(page: View, article: Article) {
        page.findViewById<TextView>(R.id.title).text = article.title
        page.findViewById<TextView>(R.id.article_category).text = article.category
        val minutes = EncyclopediaRepository.readingMinutes(article)
        val meta = getString(R.string.read_minutes, minutes)
        // Only the first two tags are shown, for example tags a, b and c give "a · b"; with no
        // tags the blank string falls back to the category.
        val tags = article.tags.take(2).joinToString(" · ")
        page.findViewById<TextView>(R.id.article_read_meta).text = getString(
            R.string.article_meta_format,
            meta,
            tags.ifBlank { article.category },
        )
        page.findViewById<TextView>(R.id.summary).text = article.summary
        val coverSlot = page.findViewById<View>(R.id.cover_card)
        val cover = EncyclopediaRepository.coverBitmap(this, article.cover)
        // Without a cover bitmap the whole card slot is hidden, not just the image.
        if (cover != null) {
            page.findViewById<ImageView>(R.id.cover).setImageBitmap(cover)
        } else {
            coverSlot.visibility = View.GONE
        }
        ArticleSectionBinder.bind(
            page.findViewById<LinearLayout>(R.id.article_sections),
            LayoutInflater.from(this),
            article.content,
            page.findViewById(R.id.article_body),
            compact = false,
        )
    }

    private suspend fun recordRead() {
        val dao = journalRepository().readProgressDao()
        dao.mark(
            ReadProgressEntity(
                articleId = articleId,
            ),
        )
        // Reads the stored entry back to show its saved time; if none is found, the current time
        // is shown.
        val entity = dao.getAll().find { it.articleId == articleId }
        updateReadUi(entity?.readAt ?: System.currentTimeMillis())
    }

    private fun updateReadUi(readAt: Long) {
        tvReadStatus.visibility = View.VISIBLE
        tvReadStatus.text = getString(
            R.string.article_read_status,
            ReadTimeFormat.formatReadAt(readAt),
        )
        btnRead.text = getString(R.string.article_marked_read)
        // Dims the button to show the done state; it stays clickable.
        btnRead.alpha = 0.85f
    }

    companion object {
        private const val EXTRA_ID = "id"

        /**
         * Builds the launch intent, putting the id under the extra key that onCreate reads.
         */
        fun intent(context: Context, articleId: String): Intent =
            Intent(context, ArticleDetailActivity::class.java).putExtra(EXTRA_ID, articleId)
    }
}
