/*
 * Builds and shows a non-cancelable consent dialog from a custom layout, with links that open the
 * privacy policy and user agreement in a web view. The agree button's enabled state follows the
 * checkbox. Only the agree and disagree buttons can close the dialog, and each dismisses it before
 * running its callback. Sizing is deferred to the show listener, when the dialog window exists.
 */
package com.example.androidemptyproject.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object PrivacyGuideDialog {
    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit,
    ) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)
        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(activity, AppConfig.PRIVACY_POLICY_URL, activity.getString(R.string.privacy_policy_title))
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(activity, AppConfig.USER_AGREEMENT_URL, activity.getString(R.string.user_agreement_title))
        }
        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<MaterialButton>(R.id.btn_agree)
        // Each change of the checkbox sets the button to match, so agreeing needs the box ticked.
        cbAgree.setOnCheckedChangeListener { _, checked -> btnAgree.isEnabled = checked }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.setOnShowListener {
            val window = dialog.window ?: return@setOnShowListener
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val dm = activity.resources.displayMetrics
            val maxH = activity.resources.getDimensionPixelSize(R.dimen.privacy_dialog_max_height)
            // Height is 82% of the screen, capped at the max dimension, e.g. a 2000 px screen
            // gives 1640, cut down to the cap if that is smaller.
            val percentH = (dm.heightPixels * 0.82f).toInt()
            val dialogH = percentH.coerceAtMost(maxH)
            val marginH = activity.resources.getDimensionPixelSize(R.dimen.privacy_dialog_width_margin)
            // Width is the screen minus the margin on both sides, floored at 280 px, e.g. 1080
            // minus 2 × 48 gives 984.
            val dialogW = dm.widthPixels - marginH * 2
            val root = view.findViewById<View>(R.id.privacy_dialog_root)
            root.layoutParams.height = dialogH
            window.setLayout(dialogW.coerceAtLeast(280), dialogH)
        }
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }
        dialog.show()
    }
}
