/*
 * Shows a list of encyclopedia articles: either one category's articles or the results of a
 * search, depending on the extras that the companion's intent builder puts in. onCreate puts the
 * list layout inside the shared toolbar screen, loads the repository and picks the article list.
 * It then runs a coroutine that reads the stored read-progress records, and only after that
 * attaches the adapter, so rows can mark articles already read. Tapping a row opens
 * ArticleDetailActivity for that article.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class WikiArticlesActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SEARCH = "search"
        private const val EXTRA_QUERY = "query"
        /**
         * When searchMode is true, only searchQuery decides the articles and categoryId is
         * ignored; otherwise categoryId selects them.
         */
        fun intent(context: Context, categoryId: String, title: String, searchMode: Boolean, searchQuery: String = "") =
            Intent(context, WikiArticlesActivity::class.java).apply {
                putExtra(EXTRA_CATEGORY, categoryId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SEARCH, searchMode)
                putExtra(EXTRA_QUERY, searchQuery)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = intent.getStringExtra(EXTRA_TITLE) ?: "条目"
            setNavigationOnClickListener { finish() }
        }
        // With attachToRoot set to true, inflate returns the content container itself, so the
        // RecyclerView is looked up inside that container.
        val list = layoutInflater.inflate(R.layout.activity_wiki_articles, findViewById(R.id.content), true)
            .findViewById<RecyclerView>(R.id.list)

        // The repository is loaded with this context before either query below runs.
        EncyclopediaRepository.load(this)
        // A missing search flag counts as false, so the category path is taken; a missing query or
        // category id becomes an empty string.
        val articles: List<Article> = if (intent.getBooleanExtra(EXTRA_SEARCH, false)) {
            EncyclopediaRepository.search(intent.getStringExtra(EXTRA_QUERY) ?: "")
        } else {
            EncyclopediaRepository.byCategory(intent.getStringExtra(EXTRA_CATEGORY) ?: "")
        }
        list.layoutManager = LinearLayoutManager(this)
        // Until the DAO call returns, the list has no adapter and shows nothing; the coroutine is
        // cancelled if the activity is destroyed.
        lifecycleScope.launch {
            // Collecting the ids into a set removes duplicate progress rows and gives quick
            // membership checks in the adapter.
            val readIds = journalRepository(this@WikiArticlesActivity).readProgressDao().getAll()
                .map { it.articleId }.toSet()
            list.adapter = WikiLessonAdapter(articles, readIds) { article ->
                startActivity(ArticleDetailActivity.intent(this@WikiArticlesActivity, article.id))
            }
        }
    }
}
