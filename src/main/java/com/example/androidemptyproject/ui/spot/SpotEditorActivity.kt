/*
 * Form for a new fishing spot: name, water type, depth, bottom and a rating of 0 to 5 stars. Save
 * refuses a blank name with a toast; otherwise it stores the spot through the journal repository
 * and closes, so the 钓点 tab's archive list shows it on return.
 */
package com.example.androidemptyproject.ui.spot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RatingBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class SpotEditorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.spot_editor_title)
            setNavigationOnClickListener { finish() }
        }
        val root = layoutInflater.inflate(R.layout.activity_spot_editor, findViewById(R.id.content), true)
        fun field(id: Int) = root.findViewById<TextInputEditText>(id).text?.toString()?.trim().orEmpty()

        root.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            val name = field(R.id.input_name)
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.spot_name_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val spot = SpotEntity(
                name = name,
                waterType = field(R.id.input_water),
                depth = field(R.id.input_depth),
                bottom = field(R.id.input_bottom),
                rating = root.findViewById<RatingBar>(R.id.rating).rating.toInt(),
            )
            lifecycleScope.launch {
                journalRepository(this@SpotEditorActivity).spotDao().insert(spot)
                Toast.makeText(this@SpotEditorActivity, R.string.spot_saved_toast, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    companion object {
        fun intent(context: Context) = Intent(context, SpotEditorActivity::class.java)
    }
}
