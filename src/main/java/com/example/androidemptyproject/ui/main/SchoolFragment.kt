/*
 * Shows encyclopedia categories as a learning track, each row with read progress and either an
 * exam button or a pass badge. onViewCreated loads the repository, wires the adapter callback to
 * open an article list or an exam, and calls refresh. refresh reads read-article ids and
 * passed-exam category ids from the journal DAOs inside lifecycleScope, builds SchoolRow values
 * and hands them to the adapter. onResume refreshes again, so progress reflects changes made in
 * the screens it launched.
 */
package com.example.androidemptyproject.ui.main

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
import com.example.androidemptyproject.ui.school.FloatNoteListActivity
import com.example.androidemptyproject.ui.school.PathExamActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.launch

class SchoolFragment : Fragment() {

    private lateinit var adapter: SchoolTrackAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_school_track, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_school)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_school,
            R.string.banner_school_title,
            R.string.banner_school_sub
        )
        val ctx = requireContext()
        // Must run before categories or byCategory are read, both here and in refresh.
        EncyclopediaRepository.load(ctx)

        val list = view.findViewById<RecyclerView>(R.id.track_list)
        // The adapter starts empty; rows arrive only through refresh.
        adapter = SchoolTrackAdapter(emptyList(), emptySet()) { row, action ->
            when (action) {
                SchoolTrackAdapter.Action.READ -> {
                    // first throws if no category has this id; row ids are taken from these same
                    // categories in refresh.
                    val cat = EncyclopediaRepository.categories.first { it.id == row.categoryId }
                    startActivity(WikiArticlesActivity.intent(requireContext(), cat.id, cat.name, false))
                }
                SchoolTrackAdapter.Action.EXAM -> startActivity(
                    PathExamActivity.intent(requireContext(), row.categoryId, row.name)
                )
            }
        }
        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = adapter

        // 课时目录：打开第一个非 "yulei" 分类
        view.findViewById<View>(R.id.btn_catalog).setOnClickListener {
            // If the list is empty or every id is "yulei", the click does nothing.
            val first = EncyclopediaRepository.categories.firstOrNull { it.id != "yulei" } ?: return@setOnClickListener
            startActivity(WikiArticlesActivity.intent(requireContext(), first.id, "课时目录", searchMode = false))
        }
        view.findViewById<View>(R.id.float_entry).setOnClickListener {
            startActivity(Intent(requireContext(), FloatNoteListActivity::class.java))
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so returning from a launched activity reloads
        // the progress counts and pass badges.
        refresh()
    }

    private fun refresh() {
        lifecycleScope.launch {
            // Converting to a set means duplicate progress records for the same article count only
            // once.
            val read = journalRepository(requireContext()).readProgressDao().getAll().map { it.articleId }.toSet()
            val passedCategoryIds = journalRepository(requireContext()).pathExamDao().getAll().map { it.categoryId }.toSet()
            val rows = EncyclopediaRepository.categories
                .filter { it.id != "yulei" }
                .map { cat ->
                    val p = EncyclopediaRepository.byCategory(cat.id).count { it.id in read }
                    SchoolRow(cat.id, cat.name, cat.desc, p, cat.articleCount)
                }
            // Runs after the DAO reads finish; adapter is already assigned because onViewCreated
            // creates it before calling refresh.
            adapter.submit(rows, passedCategoryIds)
        }
    }

    /**
     * One row per listed category; progress and total feed the "read x/y" label.
     */
    data class SchoolRow(
        val categoryId: String,
        val name: String,
        val desc: String,
        val progress: Int,
        val total: Int
    )

    /** 学习节点列表 */
    class SchoolTrackAdapter(
        private var rows: List<SchoolRow>,
        private var passedIds: Set<String>,
        private val onAction: (SchoolRow, Action) -> Unit
    ) : RecyclerView.Adapter<SchoolTrackAdapter.VH>() {

        enum class Action { READ, EXAM }

        /**
         * Replaces both collections and redraws every row without diffing.
         */
        fun submit(list: List<SchoolRow>, passed: Set<String>) {
            rows = list
            passedIds = passed
            notifyDataSetChanged()
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val desc: TextView = v.findViewById(R.id.desc)
            val progressLabel: TextView = v.findViewById(R.id.progress_label)
            val btnRead: TextView = v.findViewById(R.id.btn_read)
            val btnExam: TextView = v.findViewById(R.id.btn_exam)
            val passBadge: TextView = v.findViewById(R.id.pass_badge)
            val line: View = v.findViewById(R.id.line)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_school_track_node, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            holder.name.text = row.name
            holder.desc.text = row.desc
            // For progress 2 and total 5 this shows "已读 2/5".
            holder.progressLabel.text = "已读 ${row.progress}/${row.total}"

            val passed = row.categoryId in passedIds
            holder.passBadge.visibility = if (passed) View.VISIBLE else View.GONE
            // Exactly one of the badge and the exam button is visible, so a passed category cannot
            // be examined again from here.
            holder.btnExam.visibility = if (!passed) View.VISIBLE else View.GONE
            // The last row hides its connector but keeps its space, because INVISIBLE still
            // occupies layout.
            holder.line.visibility = if (position == rows.lastIndex) View.INVISIBLE else View.VISIBLE

            // Listeners are set on every bind so a recycled holder acts on the row it currently
            // shows.
            holder.btnRead.setOnClickListener { onAction(row, Action.READ) }
            holder.btnExam.setOnClickListener { onAction(row, Action.EXAM) }
        }

        override fun getItemCount(): Int = rows.size
    }
}
