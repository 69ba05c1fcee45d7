/*
 * Stand-in for Tencent's MMKV key-value store, with only the members this app calls. The real
 * library loads a native library built for Android's C library, which cannot load under
 * Robolectric on the build machine, so this one keeps each store in the SharedPreferences file
 * named by its id, of the context given to the latest initialize.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import java.io.File

class MMKV private constructor(private val id: String) {

    /** Looked up on every call, so a store opened once follows a later initialize. */
    private fun prefs(): SharedPreferences =
        checkNotNull(appContext) { "MMKV.initialize must be called first" }
            .getSharedPreferences(id, Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = prefs().edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs().edit().putBoolean(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs().getString(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs().getBoolean(key, defaultValue)

    companion object {
        @Volatile
        private var appContext: Context? = null

        /** Returns the folder the stores are kept in. */
        @JvmStatic
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            appContext = app
            return File(app.applicationInfo.dataDir, "shared_prefs").path
        }

        @JvmStatic
        fun mmkvWithID(id: String): MMKV = MMKV(id)
    }
}
