/*
 * Shows a first-run screen with three option cards, each given its own icon, title and description
 * and started in the checked state. Tapping a card flips its checkbox and restyles the card border
 * through the same helper used at setup, so the border and checkbox stay in step. Skip, Done and
 * the back key all lead to one exit path. That path records onboarding as completed and returns
 * RESULT_OK, so any way out counts as finishing.
 */
package com.example.androidemptyproject.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.SystemBars
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox

class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_onboarding)
        // This runs after setContentView, since the root view must exist before insets can be
        // applied to it.
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.onboarding_root), true, true, true)

        bindOption(R.id.option_almanac, R.string.onboard_title_1, R.string.onboard_desc_1, R.drawable.img_almanac_icon_fish, true)
        bindOption(R.id.option_species, R.string.onboard_title_2, R.string.onboard_desc_2, R.drawable.img_almanac_icon_layer, true)
        bindOption(R.id.option_school, R.string.onboard_title_3, R.string.onboard_desc_3, R.drawable.img_almanac_icon_bait, true)

        findViewById<View>(R.id.btn_skip).setOnClickListener { finishOk() }
        findViewById<View>(R.id.btn_done).setOnClickListener { finishOk() }
    }

    private fun bindOption(rootId: Int, titleRes: Int, descRes: Int, iconRes: Int, checked: Boolean) {
        val root = findViewById<MaterialCardView>(rootId)
        root.findViewById<ImageView>(R.id.option_icon).setImageResource(iconRes)
        root.findViewById<TextView>(R.id.option_title).setText(titleRes)
        root.findViewById<TextView>(R.id.option_desc).setText(descRes)
        val check = root.findViewById<MaterialCheckBox>(R.id.option_check)
        check.isChecked = checked
        updateCardStroke(root, checked)

        // The click reads the checkbox's current state rather than a captured flag, so repeated
        // taps keep alternating between selected and unselected styling.
        root.setOnClickListener {
            check.isChecked = !check.isChecked
            updateCardStroke(root, check.isChecked)
        }
    }

    private fun updateCardStroke(card: MaterialCardView, selected: Boolean) {
        card.strokeColor = if (selected) {
            ContextCompat.getColor(this, R.color.brand_primary)
        } else {
            ContextCompat.getColor(this, R.color.hairline_divider)
        }
        card.strokeWidth = if (selected) dp(2) else dp(1)
        card.cardElevation = if (selected) dp(4).toFloat() else dp(2).toFloat()
    }

    /**
     * Converts dp to pixels by truncating, e.g. at density 2.75 dp(1) gives 2, dp(2) gives 5 and
     * dp(4) gives 11.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finishOk()
    }

    private fun finishOk() {
        OnboardingPrefs.markCompleted()
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        fun intent(context: Context): Intent =
            Intent(context, OnboardingActivity::class.java)
    }
}
