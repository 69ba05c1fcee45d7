/*
 * The fishery book's 鱼种 page: the species checks made on the species tab, newest first, each
 * with its encyclopedia article's title and the check time. Tapping a row opens the article. The
 * list loads whenever the page's view is created.
 */
package com.example.androidemptyproject.ui.fishery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository

import kotlinx.coroutines.launch

class FisherySpeciesTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_fishery_species_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before byId is read below.
        EncyclopediaRepository.load(requireContext())
        lifecycleScope.launch {
            // The DAO already returns the newest checkedAt first.
            val checks = journalRepository(requireContext()).speciesCheckDao().getAll()
            val list = view.findViewById<LinearLayout>(R.id.species_list)
            list.removeAllViews()
            view.findViewById<View>(R.id.species_empty).isVisible = checks.isEmpty()
            checks.forEach { check ->
                val row = layoutInflater.inflate(R.layout.item_fishery_species_check, list, false)
                // A check whose article is no longer in the encyclopedia shows its id instead.
                row.findViewById<TextView>(R.id.title).text =
                    EncyclopediaRepository.byId(check.articleId)?.title ?: check.articleId
                row.findViewById<TextView>(R.id.time).text = ReadTimeFormat.formatReadAt(check.checkedAt)
                row.setOnClickListener {
                    startActivity(ArticleDetailActivity.intent(requireContext(), check.articleId))
                }
                list.addView(row)
            }
        }
    }
}
