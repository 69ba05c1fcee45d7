/*
 * Binds a list of article/read-time pairs to rows of the timeline item layout, showing title,
 * summary and formatted read time, and passes the tapped row's article to onClick.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.util.ReadTimeFormat

class ReadHistoryAdapter(
    private var items: List<Pair<Article, Long>>,
    private val onClick: (Article) -> Unit
) : RecyclerView.Adapter<ReadHistoryAdapter.VH>() {

    /**
     * Keeps the given list reference and triggers a full redraw without computing changes, so
     * every visible row rebinds.
     */
    fun submit(list: List<Pair<Article, Long>>) { items = list; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_article_timeline, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val (article, time) = items[position]
        holder.title.text = article.title
        holder.summary.text = article.summary
        holder.timelineDate.text = ReadTimeFormat.formatReadAt(time)
        // The listener is reset on every bind, so a recycled row reports the article it now shows.
        holder.itemView.setOnClickListener { onClick(article) }
    }

    override fun getItemCount(): Int = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val timelineDate: TextView = v.findViewById(R.id.timeline_date)
        val title: TextView = v.findViewById(R.id.title)
        val summary: TextView = v.findViewById(R.id.summary)
    }
}
