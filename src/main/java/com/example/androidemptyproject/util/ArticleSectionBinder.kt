/*
 * Puts an article's HTML on screen: one small card per section that ArticleSectionParser finds,
 * added to the container, or, when the content has no h3 heading, the whole body in the body view.
 */
package com.example.androidemptyproject.util

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.example.androidemptyproject.R

object ArticleSectionBinder {

    /**
     * Exactly one of [container] and [body] ends up visible. A section without a title shows its
     * body alone. [compact] leaves out the gap between cards.
     */
    fun bind(container: LinearLayout, inflater: LayoutInflater, html: String, body: TextView, compact: Boolean) {
        val sections = ArticleSectionParser.parse(html)
        container.removeAllViews()
        if (sections.none { it.title != null }) {
            container.visibility = View.GONE
            body.visibility = View.VISIBLE
            body.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            return
        }
        body.visibility = View.GONE
        container.visibility = View.VISIBLE
        sections.forEach { s ->
            val card = inflater.inflate(R.layout.item_article_section, container, false)
            val title = card.findViewById<TextView>(R.id.section_title)
            title.text = s.title
            title.visibility = if (s.title == null) View.GONE else View.VISIBLE
            card.findViewById<TextView>(R.id.section_body).text =
                HtmlCompat.fromHtml(s.bodyHtml, HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
            if (compact) (card.layoutParams as LinearLayout.LayoutParams).topMargin = 0
            container.addView(card)
        }
    }
}
