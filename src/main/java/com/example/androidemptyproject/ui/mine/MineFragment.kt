/*
 * The 我的 tab: the nickname and bio from JournalPrefs with an edit action, one row each for the
 * stats, badge wall, daily quiz, water layer guide and window scheduler screens, and the reading
 * history. The history pairs each read-progress row, newest first, with its encyclopedia article
 * and is reloaded on every resume, so reads made in the screens it opens show on return.
 */
package com.example.androidemptyproject.ui.mine

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.adapters.ReadHistoryAdapter
import com.example.androidemptyproject.ui.almanac.WindowSchedulerActivity
import com.example.androidemptyproject.ui.journal.QuizActivity
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.ui.layer.LayerGuideActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.launch

class MineFragment : Fragment() {

    private lateinit var nickname: TextView
    private lateinit var bio: TextView
    private lateinit var historyAdapter: ReadHistoryAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nickname = view.findViewById(R.id.tv_nickname)
        bio = view.findViewById(R.id.tv_bio)
        bindProfile()
        view.findViewById<View>(R.id.btn_edit_profile).setOnClickListener {
            EditProfileBottomSheet.show(this) { bindProfile() }
        }

        mapOf(
            R.id.row_stats to StatsActivity::class.java,
            R.id.row_badges to BadgeListActivity::class.java,
            R.id.row_quiz to QuizActivity::class.java,
            R.id.row_layer to LayerGuideActivity::class.java,
            R.id.row_window to WindowSchedulerActivity::class.java,
        ).forEach { (rowId, screen) ->
            view.findViewById<View>(rowId).setOnClickListener {
                startActivity(Intent(requireContext(), screen))
            }
        }

        historyAdapter = ReadHistoryAdapter(emptyList()) { article ->
            startActivity(ArticleDetailActivity.intent(requireContext(), article.id))
        }
        view.findViewById<RecyclerView>(R.id.read_history).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = historyAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        loadHistory()
    }

    private fun bindProfile() {
        nickname.text = JournalPrefs.nickname
        bio.text = JournalPrefs.bio
    }

    /**
     * Each article once, at its latest read (getAll is newest first); rows whose article id the
     * encyclopedia no longer holds are left out.
     */
    private fun loadHistory() {
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            EncyclopediaRepository.load(ctx)
            val reads = journalRepository(ctx).readProgressDao().getAll()
            historyAdapter.submit(reads.distinctBy { it.articleId }.mapNotNull { read ->
                EncyclopediaRepository.byId(read.articleId)?.let { it to read.readAt }
            })
        }
    }
}
