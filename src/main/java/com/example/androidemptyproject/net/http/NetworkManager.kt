/*
 * Builds one shared Gson, OkHttpClient and Retrofit on the first init call, then hands out
 * Retrofit service proxies and that Gson. Later init calls return at once, so a different base URL
 * or log setting is ignored until resetForTest clears the flag. Both accessors check the flag
 * first and throw IllegalStateException if init has not completed.
 */
package com.example.androidemptyproject.net.http

import android.content.Context
import com.example.androidemptyproject.net.api.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 单例网络入口：管 Retrofit + OkHttp 的生命周期。
 *
 * 用法（Application）：
 *   NetworkManager.init(this)
 *
 * 用法（Api 实现类）：
 *   NetworkManager.createService<AuthApiService>()
 */
object NetworkManager {

    /**
     * Volatile so that createService and gson, which are not synchronized, see the value written
     * inside the synchronized init.
     */
    @Volatile
    private var initialized = false

    private lateinit var retrofit: Retrofit
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var gson: Gson

    @Synchronized
    fun init(context: Context, baseUrl: String = "https://service.example/api/", enableLog: Boolean = true) {
        if (initialized) return

        gson = GsonBuilder().setLenient().create()

        // HttpLogger is added first, so in the interceptor chain it receives each request before
        // CommonHeaderInterceptor adds its headers.
        val interceptors = buildList<Interceptor> {
            if (enableLog) add(HttpLogger())
            add(CommonHeaderInterceptor())
        }

        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Set last, so if any builder step throws, the flag stays false and the next init call
        // starts over.
        initialized = true
    }

    /** 创建 Retrofit Service 实例。reified 必须在 init 之后调。 */
    inline fun <reified T> createService(): T = createService(T::class.java)

    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /** 供测试用，重置初始化状态。 */
    @Synchronized
    fun resetForTest() {
        initialized = false
    }

    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
