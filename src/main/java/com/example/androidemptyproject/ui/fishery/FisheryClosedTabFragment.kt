/*
 * The fishery book's 禁渔 page: closed-season notes, newest first, with a form to add one (title
 * and body) and a delete button on each. A blank title is refused with a toast and nothing is
 * stored. Every add or delete reloads the list from the database.
 */
package com.example.androidemptyproject.ui.fishery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.ClosedSeasonNoteEntity
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository

import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.launch

/**
 * Wires the add form and a first list load in onViewCreated, and routes every change through
 * reload, which rebuilds the list in full from the DAO. Notes reach the screen only through
 * reload: an insert or delete coroutine writes to the database first and then calls reload, so the
 * list never shows a note that is not stored.
 */
class FisheryClosedTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_fishery_closed_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inputTitle = view.findViewById<TextInputEditText>(R.id.input_title)
        val inputBody = view.findViewById<TextInputEditText>(R.id.input_body)
        view.findViewById<View>(R.id.btn_add).setOnClickListener {
            // Trimming comes before the emptiness check, so a title of only spaces, such as "  ",
            // becomes "" and is refused with the toast.
            val title = inputTitle.text?.toString()?.trim().orEmpty()
            if (title.isEmpty()) {
                Toast.makeText(requireContext(), R.string.fishery_closed_title_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val body = inputBody.text?.toString()?.trim().orEmpty()
            // The fields are cleared only after the insert returns, and reload then starts its own
            // coroutine, so the new note appears in the rebuilt list.
            lifecycleScope.launch {
                journalRepository(requireContext()).closedSeasonNoteDao()
                    .insert(ClosedSeasonNoteEntity(title = title, body = body))
                inputTitle.setText("")
                inputBody.setText("")
                reload(view)
            }
        }
        // First fill of the list when the view is created.
        reload(view)
    }

    private fun reload(view: View) {
        lifecycleScope.launch {
            val dao = journalRepository(requireContext()).closedSeasonNoteDao()
            // The DAO already returns the newest createdAt first.
            val notes = dao.getAll()
            val list = view.findViewById<LinearLayout>(R.id.closed_list)
            // Each reload inflates every row again, so the old rows must go first or each add or
            // delete would show duplicates.
            list.removeAllViews()
            view.findViewById<View>(R.id.closed_empty).isVisible = notes.isEmpty()
            notes.forEach { note ->
                val row = layoutInflater.inflate(R.layout.item_fishery_closed_note, list, false)
                row.findViewById<TextView>(R.id.title).text = note.title
                row.findViewById<TextView>(R.id.body).apply {
                    text = note.body
                    // Only the title is required, so a note may have an empty body; its text view
                    // is hidden then.
                    isVisible = note.body.isNotEmpty()
                }
                row.findViewById<TextView>(R.id.time).text = ReadTimeFormat.formatReadAt(note.createdAt)
                row.findViewById<View>(R.id.btn_delete).setOnClickListener {
                    lifecycleScope.launch {
                        // Deletes by the note's id, then reload rebuilds the list without that
                        // row.
                        dao.delete(note.id)
                        reload(view)
                    }
                }
                list.addView(row)
            }
        }
    }
}
