/*
 * Shows the articles of the "yulei" encyclopedia category as a name list beside a detail pane,
 * with a row of filter labels, a check button and links to the full article and the fishery book.
 * The fields filter, selected, checkedIds and catchCounts hold shared state. reloadMeta reads
 * checked ids and catch counts from the journal repository, then applyFilter rebuilds the visible
 * list, keeps or replaces the selection, pushes everything to the adapter and redraws the detail
 * pane. Filter clicks and row picks change this state and redraw without reloading.
 */
package com.example.androidemptyproject.ui.main

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpeciesCheckEntity
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.fishery.FisheryBookActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository

import kotlinx.coroutines.launch

class SpeciesFragment : Fragment() {

    /**
     * "all" skips matching. Any other key is searched for as a substring in tags, summary and
     * title.
     */
    private var filter = "all"
    /**
     * Article in the detail pane. It survives a refilter only while its id is still in the
     * filtered list.
     */
    private var selected: Article? = null
    private var articles: List<Article> = emptyList()
    private var checkedIds: Set<String> = emptySet()
    /**
     * Keyed by article title, not id, so the badge and the detail count both look up by title.
     */
    private var catchCounts: Map<String, Int> = emptyMap()
    /**
     * Assigned in onViewCreated before the first reloadMeta. applyFilter would throw if it ran
     * before this.
     */
    private lateinit var nameAdapter: SpeciesNameAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_species_split, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_wiki)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_wiki,
            R.string.banner_species_title,
            R.string.banner_species_sub,
        )
        // Must run before byCategory is queried in reloadMeta and applyFilter.
        EncyclopediaRepository.load(requireContext())

        val nameList = view.findViewById<RecyclerView>(R.id.name_list)
        // Starts empty and is only filled when reloadMeta's coroutine reaches applyFilter.
        nameAdapter = SpeciesNameAdapter(
            items = emptyList(),
            checked = emptySet(),
            catches = emptyMap(),
            selectedId = null,
            onPick = { pick(it) },
        )
        nameList.layoutManager = LinearLayoutManager(requireContext())
        nameList.adapter = nameAdapter

        bindFilters(view)

        view.findViewById<TextView>(R.id.btn_full).setOnClickListener {
            selected?.let { a ->
                startActivity(ArticleDetailActivity.intent(requireContext(), a.id))
            }
        }
        view.findViewById<TextView>(R.id.btn_check).setOnClickListener {
            // selected is null only when the filtered list is empty, so the button does nothing
            // then.
            val a = selected ?: return@setOnClickListener
            lifecycleScope.launch {
                // The write finishes before reloadMeta runs in the same coroutine, so the reload
                // already sees the new check.
                journalRepository(requireContext()).speciesCheckDao().upsert(SpeciesCheckEntity(a.id))
                Toast.makeText(requireContext(), R.string.species_btn_check, Toast.LENGTH_SHORT).show()
                reloadMeta()
            }
        }
        view.findViewById<TextView>(R.id.btn_fishery).setOnClickListener {
            startActivity(FisheryBookActivity.intent(requireContext()))
        }

        reloadMeta()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so checks or catches changed while another activity was in front
        // show up on return. On first display it runs after the load started in onViewCreated.
        reloadMeta()
    }

    private fun bindFilters(root: View) {
        val seg = root.findViewById<LinearLayout>(R.id.filter_segment)
        // Clears the old labels so each rebuild restyles them for the new active key instead of
        // adding duplicates.
        seg.removeAllViews()
        listOf(
            R.string.species_filter_all to "all",
            R.string.species_filter_fresh to "淡水",
            R.string.species_filter_predator to "掠食",
        ).forEach { (labelRes, key) ->
            val tv = TextView(requireContext()).apply {
                text = getString(labelRes)
                textSize = 11f
                setPadding(0, 8, 0, 8)
                setTypeface(typeface, if (filter == key) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (filter == key) R.color.brand_primary else R.color.text_gray,
                    ),
                )
                setOnClickListener {
                    // Order matters: set the key, restyle the labels, then refilter the list.
                    filter = key
                    bindFilters(root)
                    applyFilter()
                }
            }
            seg.addView(tv)
        }
    }

    fun reloadMeta() {
        // lifecycleScope runs on the main thread, so the fields below are assigned there before
        // applyFilter reads them.
        lifecycleScope.launch {
            val repo = journalRepository(requireContext())
            checkedIds = repo.speciesCheckDao().getAll().map { it.articleId }.toSet()
            val names = EncyclopediaRepository.byCategory("yulei").map { it.title }
            catchCounts = repo.speciesCatchCountsByTitle(names)
            applyFilter()
        }
    }

    private fun applyFilter() {
        val base = EncyclopediaRepository.byCategory("yulei")
        // Example: with key "掠食", an article is kept if any tag, its summary or its title contains
        // that text.
        articles = if (filter == "all") base else base.filter { a ->
            a.tags.any { t -> t.contains(filter) } || a.summary.contains(filter) || a.title.contains(filter)
        }
        // If the selected id drops out of the list, the first article is chosen instead. An empty
        // list yields null, and bindDetail then leaves the previous detail text in place.
        if (selected == null || articles.none { it.id == selected!!.id }) {
            selected = articles.firstOrNull()
        }
        nameAdapter.submit(articles, checkedIds, catchCounts, selected?.id)
        // view is null once the fragment's view is gone, and the coroutine can outlive it, so
        // detail binding is skipped then.
        view?.let { bindDetail(it, selected) }
    }

    private fun pick(a: Article) {
        selected = a
        // Only the highlight changes, so the list, checks and counts stay as they are and every
        // row is redrawn.
        nameAdapter.selectedId = a.id
        nameAdapter.notifyDataSetChanged()
        view?.let { bindDetail(it, a) }
    }

    private fun bindDetail(root: View, a: Article?) {
        if (a == null) return
        root.findViewById<TextView>(R.id.title).text = a.title
        root.findViewById<TextView>(R.id.summary).text = a.summary
        // Titles with no entry show a count of 0.
        val count = catchCounts[a.title] ?: 0
        root.findViewById<TextView>(R.id.catch_info).text = getString(R.string.species_catch_count, count)
        val iv = root.findViewById<ImageView>(R.id.cover)
        // Any failure opening or decoding the cover asset is swallowed, and the image view keeps
        // whatever bitmap it had.
        runCatching {
            requireContext().assets.open(a.cover).use { iv.setImageBitmap(BitmapFactory.decodeStream(it)) }
        }
    }

    /**
     * Keeps its own references to the list, checks and counts. submit replaces all four and
     * redraws every row.
     */
    private class SpeciesNameAdapter(
        private var items: List<Article>,
        private var checked: Set<String>,
        private var catches: Map<String, Int>,
        var selectedId: String?,
        private val onPick: (Article) -> Unit,
    ) : RecyclerView.Adapter<SpeciesNameAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val badge: TextView = v.findViewById(R.id.badge)
        }

        fun submit(
            list: List<Article>,
            checkedIds: Set<String>,
            counts: Map<String, Int>,
            selected: String?,
        ) {
            items = list
            checked = checkedIds
            catches = counts
            selectedId = selected
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_species_name_row, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val a = items[position]
            val selected = a.id == selectedId
            holder.name.text = a.title
            holder.name.setTypeface(Typeface.create(holder.name.typeface, Typeface.NORMAL), if (selected) Typeface.BOLD else Typeface.NORMAL)
            val parts = mutableListOf<String>()
            // Example: a checked article with 3 catches shows "✓ 3尾", and one with neither shows
            // empty text.
            if (checked.contains(a.id)) parts.add("✓")
            val c = catches[a.title] ?: 0
            if (c > 0) parts.add("${c}尾")
            holder.badge.text = parts.joinToString(" ")
            holder.itemView.setBackgroundResource(
                if (selected) R.drawable.bg_read_badge else android.R.color.transparent,
            )
            // Rebound on every bind because recycled holders must call back with the article now
            // in that position.
            holder.itemView.setOnClickListener { onPick(a) }
        }

        override fun getItemCount() = items.size
    }
}
