/*
 * Binds the badge wall's grid: each cell shows a badge's icon, title and description. A locked
 * badge is dimmed and labelled 未解锁; an unlocked one is drawn at full strength and labelled
 * 已解锁 in the brand colour.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.Badge

class BadgeGridAdapter(private val items: List<Badge>) : RecyclerView.Adapter<BadgeGridAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_badge, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val badge = items[position]
        holder.icon.setImageResource(badge.icon)
        holder.title.text = badge.title
        holder.desc.text = badge.description
        holder.state.setText(if (badge.unlocked) R.string.badge_unlocked else R.string.badge_locked)
        holder.state.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (badge.unlocked) R.color.brand_primary else R.color.text_gray,
            ),
        )
        holder.itemView.alpha = if (badge.unlocked) 1f else 0.45f
    }

    override fun getItemCount(): Int = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.icon)
        val title: TextView = v.findViewById(R.id.title)
        val desc: TextView = v.findViewById(R.id.desc)
        val state: TextView = v.findViewById(R.id.state)
    }
}
