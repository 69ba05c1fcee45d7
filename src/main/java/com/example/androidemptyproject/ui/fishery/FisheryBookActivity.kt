/*
 * Hosts three pages (species, closed, calendar) in a ViewPager2 under a toolbar whose navigation
 * button finishes the activity. The pager adapter builds each page's fragment by position, and
 * TabLayoutMediator labels the tabs by that same position, so the two when blocks must stay in the
 * same order.
 */
package com.example.androidemptyproject.ui.fishery

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import com.example.androidemptyproject.R

class FisheryBookActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds an explicit intent with no extras, so the screen takes no arguments.
         */
        fun intent(context: Context): Intent = Intent(context, FisheryBookActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hub_tabs)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.fishery_book_title)
            setNavigationOnClickListener { finish() }
        }

        val pager = findViewById<ViewPager2>(R.id.pager)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        // FragmentStateAdapter creates fragments only when their pages are needed and may destroy
        // off-screen ones, so each tab fragment must rebuild its own state.
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 3
            // With an item count of 3, positions run from 0 to 2, so the else branch only ever
            // gets position 2.
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> FisherySpeciesTabFragment()
                1 -> FisheryClosedTabFragment()
                else -> FisheryCalendarTabFragment()
            }
        }
        TabLayoutMediator(tabs, pager) { tab, position ->
            tab.text = getString(
                when (position) {
                    0 -> R.string.fishery_tab_species
                    1 -> R.string.fishery_tab_closed
                    else -> R.string.fishery_tab_calendar
                }
            )
        }.attach()
    }
}
