/*
 * Keeps the journal nickname, bio and three memo choices as string properties over one shared MMKV
 * instance. Each getter returns a default when its key is absent, and each setter writes straight
 * through with encode.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

object JournalPrefs {
    /**
     * Lazy, so the instance is opened only on first property access, which has to come after MMKV
     * has been initialized.
     */
    private val kv by lazy { MMKV.mmkvWithID(MmkvBootstrap.CLIENT_KV_ID) }

    private const val KEY_NICK = "journal_nickname"
    private const val KEY_BIO = "journal_bio"
    private const val KEY_MEMO_SEASON = "memo_season"
    private const val KEY_MEMO_TIME = "memo_time"
    private const val KEY_MEMO_WATER = "memo_water"

    var nickname: String
        get() = kv.decodeString(KEY_NICK, "潮历") ?: "潮历"
        set(v) { kv.encode(KEY_NICK, v) }

    var bio: String
        get() = kv.decodeString(KEY_BIO, "写一个吧，心情如何。") ?: ""
        set(v) { kv.encode(KEY_BIO, v) }

    var memoSeason: String
        get() = kv.decodeString(KEY_MEMO_SEASON, "spring") ?: "spring"
        set(v) { kv.encode(KEY_MEMO_SEASON, v) }

    var memoTime: String
        get() = kv.decodeString(KEY_MEMO_TIME, "dawn") ?: "dawn"
        set(v) { kv.encode(KEY_MEMO_TIME, v) }

    var memoWater: String
        get() = kv.decodeString(KEY_MEMO_WATER, "reservoir") ?: "reservoir"
        set(v) { kv.encode(KEY_MEMO_WATER, v) }
}
