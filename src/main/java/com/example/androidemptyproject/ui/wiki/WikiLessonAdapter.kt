/*
 * Binds one row per article, showing its 1-based position, title, an estimated reading time with
 * its first tag, and a read mark. The article list and the read-id set are fixed when the adapter
 * is built, and each row click is passed to onClick with that row's article.
 */
package com.example.androidemptyproject.ui.wiki

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article

class WikiLessonAdapter(
    private val articles: List<Article>,
    private val readIds: Set<String>,
    private val onClick: (Article) -> Unit
) : RecyclerView.Adapter<WikiLessonAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val index: TextView = v.findViewById(R.id.index)
        val title: TextView = v.findViewById(R.id.title)
        val meta: TextView = v.findViewById(R.id.meta)
        val readMark: TextView = v.findViewById(R.id.read_mark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_wiki_lesson, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val article = articles[position]
        holder.index.text = "${position + 1}"
        holder.title.text = article.title
        // 估算阅读时长：按摘要长度给一个粗略的分钟数（每 40 字 ≈ 1 分钟）。
        val estMinutes = (article.summary.length / 40).coerceAtLeast(3)
        // For example, a 200-character summary gives 200 / 40 = 5 minutes, while an 80-character
        // summary gives 2, which is raised to the minimum of 3; an article with no tags leaves the
        // text after the dot empty.
        holder.meta.text = "约 $estMinutes 分钟 · ${article.tags.firstOrNull().orEmpty()}"
        // Both branches set visibility because holders are recycled, so a mark left from an
        // earlier article must be hidden again.
        holder.readMark.visibility = if (article.id in readIds) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onClick(article) }
    }

    override fun getItemCount(): Int = articles.size
}
