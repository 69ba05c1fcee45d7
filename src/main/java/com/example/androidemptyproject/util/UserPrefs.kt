/*
 * Keeps the signed-in user's access token over the shared MMKV instance. The getter returns null
 * when no token is stored; setting null or an empty string leaves no usable token.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

object UserPrefs {
    /**
     * Lazy, so the instance is opened only on first property access, which has to come after MMKV
     * has been initialized.
     */
    private val kv by lazy { MMKV.mmkvWithID(MmkvBootstrap.CLIENT_KV_ID) }

    private const val KEY_ACCESS_TOKEN = "access_token"

    /** 访问令牌；由 CommonHeaderInterceptor 在每次请求时读取。 */
    var accessToken: String?
        get() = kv.decodeString(KEY_ACCESS_TOKEN, null)
        set(v) { kv.encode(KEY_ACCESS_TOKEN, v.orEmpty()) }
}
