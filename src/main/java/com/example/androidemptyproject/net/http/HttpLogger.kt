/*
 * Logs one line for each request (method and URL) and one for its response (status, URL and time
 * taken) through android.util.Log. Bodies and headers are not logged, so no token reaches the log.
 */
package com.example.androidemptyproject.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** 网络日志拦截器：每个请求、响应各打一行。 */
class HttpLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = chain.proceed(request)
        val tookMs = (System.nanoTime() - start) / 1_000_000
        Log.d(TAG, "<-- ${response.code} ${request.method} ${request.url} (${tookMs}ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
