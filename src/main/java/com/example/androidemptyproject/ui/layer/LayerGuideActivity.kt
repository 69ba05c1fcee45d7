/*
 * Builds a guide to fishing water layers from the bundled `fishing_layers.json` asset and
 * highlights the rows that match the current solar term's recommended layer. `SolarTermUtil` is
 * loaded with this context before `currentTerm` is read, so the hint line and the highlighting use
 * the same term.
 */
package com.example.androidemptyproject.ui.layer

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.SolarTermUtil

class LayerGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layer_guide)
        findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.layer_guide_title)
        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
        SolarTermUtil.load(this)
        val term = SolarTermUtil.currentTerm()
        findViewById<TextView>(R.id.term_hint).text = "当前节气「${term.name}」推荐：${term.bestLayer}"
        // The whole asset is read into one string, and `use` closes the reader even if reading
        // throws; a missing file or a missing `layers` array throws here and `onCreate` fails.
        val layers = assets.open("fishing_layers.json").bufferedReader().use { it.readText() }
        val arr = org.json.JSONObject(layers).getJSONArray("layers")
        val container = findViewById<LinearLayout>(R.id.layer_rows)
        // Clears any rows the layout already holds so that only the JSON rows are shown.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // Inflating with `attachToRoot` false gives the row the container's layout params
            // without attaching it; `addView` below attaches it once.
            val row = inflater.inflate(R.layout.item_layer_row, container, false)
            val name = obj.getString("name")
            // Highlight rows matching the current term's recommended layer, including synonyms
            val hit = term.bestLayer.contains(name) ||
                (name == "底" && term.bestLayer.contains("底")) ||
                (name == "浮" && term.bestLayer.contains("浅")) ||
                (name == "半水" && term.bestLayer.contains("中"))
            row.findViewById<TextView>(R.id.name).apply {
                text = name
                if (hit) setTextColor(androidx.core.content.ContextCompat.getColor(this@LayerGuideActivity, R.color.brand_primary))
            }
            row.findViewById<TextView>(R.id.desc).text = obj.getString("desc")
            // Only matched rows get the brand colour and the card background; other rows keep the
            // item layout's defaults.
            if (hit) row.setBackgroundResource(R.drawable.bg_section_card)
            container.addView(row)
        }
    }

}
