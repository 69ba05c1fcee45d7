/*
 * Adds a fixed User-Agent to every outgoing request and, when a non-empty access token is stored,
 * a Bearer Authorization header.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 公共请求头：User-Agent + Bearer Token。
 *
 * Token 每次请求时从 [UserPrefs.accessToken] 读取，为空时不带 Authorization。
 */
class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // header() replaces any User-Agent the caller already set, and the Authorization call
        // below also overwrites a caller-supplied value.
        val builder = original.newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, "AndroidEmptyProject/1.0 (com.example.journalapp; Android)")

        UserPrefs.accessToken?.let { token ->
            if (token.isNotEmpty()) builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + token)
        }
        return chain.proceed(builder.build())
    }
}
