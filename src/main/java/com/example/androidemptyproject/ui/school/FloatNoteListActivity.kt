/*
 * 水岸笔记: lists the saved float notes, newest first, and adds a note from the input box. A blank
 * note is refused with a toast; after a save the input is cleared and the list reloaded.
 */
package com.example.androidemptyproject.ui.school

import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.FloatNoteEntity
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * Builds its page inside the shared activity_simple_toolbar shell by inflating
 * activity_float_notes into its content view, then keeps only the note container for later
 * reloads.
 */
class FloatNoteListActivity : AppCompatActivity() {

    /**
     * Rows are plain views added by hand, not recycled, so every stored note gets its own inflated
     * row on each reload.
     */
    private lateinit var listView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.float_note_title)
            setNavigationOnClickListener { finish() }
        }
        // With attachToRoot true, inflate returns the content parent rather than the inflated
        // layout, so page is that parent and its findViewById calls search the whole inserted
        // page.
        val page = layoutInflater.inflate(R.layout.activity_float_notes, findViewById<ViewGroup>(R.id.content), true)
        listView = page.findViewById(R.id.note_list)
        val input = page.findViewById<EditText>(R.id.note_input)
        page.findViewById<TextView>(R.id.btn_add_note).setOnClickListener {
            // Trimming makes a whitespace-only entry count as blank, and the stored note never
            // carries leading or trailing spaces.
            val text = input.text.toString().trim()
            if (text.isEmpty()) {
                Toast.makeText(this, R.string.float_note_blank, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // The input is cleared only after insert returns, so the typed text stays in the
                // box until the row is stored.
                journalRepository().floatNoteDao().insert(FloatNoteEntity(content = text))
                input.text.clear()
                reload()
            }
        }
        // The list loads once here, not on resume; later changes show only through the reload
        // after a save.
        lifecycleScope.launch { reload() }
    }

    private suspend fun reload() {
        val notes = journalRepository().floatNoteDao().getAll()
        // Old rows are removed only after the query returns, so the previous list stays on screen
        // while the read runs.
        listView.removeAllViews()
        notes.forEach { n ->
            val row = layoutInflater.inflate(R.layout.item_float_note, listView, false) as TextView
            // Each row fills float_note_row with the creation time, such as "2024-05-01 08:30",
            // followed by the note text.
            row.text = getString(R.string.float_note_row, ReadTimeFormat.formatReadAt(n.createdAt), n.content)
            listView.addView(row)
        }
    }
}
