/*
 * Stand-in for the sign-in service, which cannot be had here. It listens on this machine only (the
 * loopback address, a free port) through okhttp's MockWebServer and serves the two auth calls:
 * send-code issues a six-digit code for a phone number and remembers it (read it with codeFor, as
 * an SMS would be read); login with that code answers success (code 1) with a new token, any other
 * code answers a failure code with a message. Every request is recorded so its headers can be read.
 * Point the app at it with NetworkManager.resetForTest() and NetworkManager.init(context, baseUrl()).
 */
package com.example.androidemptyproject.stubs.signin

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class SignInStubServer {

    private val gson = Gson()
    private val server = MockWebServer()
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()

    private val received = CopyOnWriteArrayList<RecordedRequest>()

    /** Every request received, oldest first. */
    val requests: List<RecordedRequest> get() = received

    fun start(): SignInStubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    /** Base URL to hand to NetworkManager.init. */
    fun baseUrl(): String = server.url("/api/").toString()

    /** The last code sent to [phone], or null when none is pending. */
    fun codeFor(phone: String): String? = codes[phone]

    /** The token issued at the last successful login of [phone]. */
    fun tokenFor(phone: String): String? = tokens[phone]

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        received += request
        val body = gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java) ?: JsonObject()
        val phone = body.get("phone")?.asString.orEmpty()
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            path.endsWith("/auth/send-code") -> sendCode(phone)
            path.endsWith("/auth/login") -> login(phone, body.get("code")?.asString.orEmpty())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun sendCode(phone: String): MockResponse {
        if (phone.isBlank()) return reply(CODE_BAD_PHONE, "请输入手机号")
        codes[phone] = Random.nextInt(100_000, 1_000_000).toString()
        return reply(CODE_OK, "验证码已发送")
    }

    private fun login(phone: String, code: String): MockResponse {
        // A code is good for one login only.
        if (code.isEmpty() || !codes.remove(phone, code)) return reply(CODE_BAD_CODE, "验证码错误或已失效")
        val token = UUID.randomUUID().toString()
        tokens[phone] = token
        return reply(CODE_OK, "登录成功", mapOf("token" to token))
    }

    private fun reply(code: Int, message: String, data: Any? = null): MockResponse =
        MockResponse()
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(mapOf("code" to code, "message" to message, "data" to data)))

    companion object {
        const val CODE_OK = 1
        const val CODE_BAD_PHONE = 1001
        const val CODE_BAD_CODE = 1002
    }
}
