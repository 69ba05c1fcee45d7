/*
 * Lets a screen draw behind the status and navigation bars, and keeps a view's content clear of
 * them by padding it with the bars' insets.
 */
package com.example.androidemptyproject.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object SystemBars {

    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Pads [view] by the system bar insets on the sides asked for: [top], [bottom], and left and
     * right when [horizontal]. The padding the view had at this call is kept and added to, so a
     * layout's 24 dp under a 30 px status bar becomes 24 dp + 30 px, and new insets replace the
     * old ones instead of piling up.
     */
    fun applySystemBarInsets(view: View, top: Boolean, bottom: Boolean, horizontal: Boolean) {
        val padLeft = view.paddingLeft
        val padTop = view.paddingTop
        val padRight = view.paddingRight
        val padBottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                padLeft + if (horizontal) bars.left else 0,
                padTop + if (top) bars.top else 0,
                padRight + if (horizontal) bars.right else 0,
                padBottom + if (bottom) bars.bottom else 0,
            )
            insets
        }
    }
}
