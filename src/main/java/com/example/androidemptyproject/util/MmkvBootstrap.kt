/*
 * Starts MMKV for the app and names the key-value store that the prefs objects share.
 */
package com.example.androidemptyproject.util

import android.content.Context
import com.tencent.mmkv.MMKV

object MmkvBootstrap {
    const val CLIENT_KV_ID = "journal_client"

    /** Must run in Application.onCreate, before any prefs object is read. */
    fun init(context: Context) {
        MMKV.initialize(context)
    }
}
