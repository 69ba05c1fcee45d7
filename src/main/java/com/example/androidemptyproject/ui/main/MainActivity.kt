/*
 * The launcher: hosts the four tabs (钓点, 鱼种, 学堂, 我的) above a bottom navigation bar, one
 * fragment at a time in the container. Until onboarding has been completed, every start also shows
 * the consent dialog: agreeing opens the onboarding screen, disagreeing closes the app.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.mine.MineFragment
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import com.example.androidemptyproject.ui.privacy.PrivacyGuideDialog
import com.example.androidemptyproject.util.OnboardingPrefs
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<BottomNavigationView>(R.id.bottom_nav).setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        // After a recreation the fragment manager restores the tab that was showing.
        if (savedInstanceState == null) showTab(R.id.tab_spot)

        if (!OnboardingPrefs.isCompleted) {
            PrivacyGuideDialog.show(
                this,
                onAgreed = { startActivity(OnboardingActivity.intent(this)) },
                onDisagreed = { finish() },
            )
        }
    }

    private fun showTab(itemId: Int) {
        val fragment: Fragment = when (itemId) {
            R.id.tab_species -> SpeciesFragment()
            R.id.tab_school -> SchoolFragment()
            R.id.tab_mine -> MineFragment()
            else -> SpotFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
