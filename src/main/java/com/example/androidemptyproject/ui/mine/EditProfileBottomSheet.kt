/*
 * Provides a bottom sheet that edits the nickname and bio held in JournalPrefs, with both fields
 * filled from the stored values when the view is created. Save writes both values back, runs the
 * optional onSaved callback, and then dismisses. Cancel dismisses without writing anything.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.JournalPrefs
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class EditProfileBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set by show; when it is null, saving still writes the prefs and dismisses.
     */
    var onSaved: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_edit_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val nickname = view.findViewById<TextInputEditText>(R.id.input_nickname)
        val bio = view.findViewById<TextInputEditText>(R.id.input_bio)
        nickname.setText(JournalPrefs.nickname)
        bio.setText(JournalPrefs.bio)

        view.findViewById<MaterialButton>(R.id.btn_cancel).setOnClickListener { dismiss() }
        view.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // A blank name such as three spaces is replaced with the default nickname, while the
            // bio is stored exactly as typed and may be empty.
            val name = nickname.text?.toString().orEmpty().ifBlank { getString(R.string.default_nickname) }
            JournalPrefs.nickname = name
            JournalPrefs.bio = bio.text?.toString().orEmpty()
            onSaved?.invoke()
            dismiss()
        }
    }

    companion object {
        const val TAG = "EditProfileBottomSheet"

        /**
         * The sheet is shown on the host's parentFragmentManager, so it joins the same manager as
         * the host fragment.
         */
        fun show(host: Fragment, onSaved: () -> Unit) {
            EditProfileBottomSheet().apply {
                this.onSaved = onSaved
            }.show(host.parentFragmentManager, TAG)
        }
    }
}
