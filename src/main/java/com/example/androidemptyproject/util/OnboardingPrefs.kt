/*
 * Keeps whether the first-run onboarding has been completed, over the shared MMKV instance, so
 * that later starts go straight to the tabs.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

object OnboardingPrefs {
    /** Lazy for the same reason as in JournalPrefs: MMKV has to be initialized first. */
    private val kv by lazy { MMKV.mmkvWithID(MmkvBootstrap.CLIENT_KV_ID) }

    private const val KEY_COMPLETED = "onboarding_completed"

    /** False until markCompleted has run once; it never goes back. */
    val isCompleted: Boolean
        get() = kv.decodeBool(KEY_COMPLETED, false)

    fun markCompleted() {
        kv.encode(KEY_COMPLETED, true)
    }
}
