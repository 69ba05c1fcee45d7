/*
 * Shared look of the main tabs: the page background, the promo banner included as view_tab_banner
 * and the empty panel of view_empty_state that a tab fills when its list has nothing to show.
 */
package com.example.androidemptyproject.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.example.androidemptyproject.R
import com.google.android.material.button.MaterialButton

object TabVisuals {

    fun bindBackground(view: View, @DrawableRes res: Int) {
        view.setBackgroundResource(res)
    }

    fun bindBanner(banner: View, @DrawableRes image: Int, @StringRes title: Int, @StringRes sub: Int) {
        banner.findViewById<ImageView>(R.id.banner_image).setImageResource(image)
        banner.findViewById<TextView>(R.id.banner_title).setText(title)
        banner.findViewById<TextView>(R.id.banner_sub).setText(sub)
    }

    /**
     * Fills every part of the panel again, so one panel can serve several tabs in turn. The tag
     * row holds three labels; a label with no tag to show is hidden.
     */
    fun setupEmptyState(
        panel: View,
        @DrawableRes image: Int,
        title: String,
        message: String,
        tags: List<String>,
        primaryText: String,
        onPrimary: () -> Unit,
    ) {
        panel.findViewById<ImageView>(R.id.empty_image).setImageResource(image)
        panel.findViewById<TextView>(R.id.empty_title).text = title
        panel.findViewById<TextView>(R.id.empty_message).text = message
        val tagRow = panel.findViewById<ViewGroup>(R.id.empty_tags)
        for (i in 0 until tagRow.childCount) {
            val tag = tagRow.getChildAt(i) as TextView
            tag.text = tags.getOrNull(i).orEmpty()
            tag.visibility = if (i < tags.size) View.VISIBLE else View.GONE
        }
        panel.findViewById<MaterialButton>(R.id.empty_primary).apply {
            text = primaryText
            setOnClickListener { onPrimary() }
        }
    }
}
