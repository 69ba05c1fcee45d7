/*
 * Sign-in calls through AuthRepository and NetworkManager against the stand-in sign-in server:
 * code then login, the server's failures, an unreachable server, and the common headers.
 */
package com.example.androidemptyproject.signin

import com.example.androidemptyproject.net.api.ApiException
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.stubs.signin.SignInStubServer
import com.example.androidemptyproject.ui.login.AuthRepository
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    /**
     * A new stub server for each test instance, since JUnit builds one instance per test.
     */
    private val server = SignInStubServer()

    @Before
    fun setUp() {
        // Started first, so baseUrl() is known when NetworkManager is pointed at it.
        server.start()
        // The Application has already called init with the release URL.
        NetworkManager.resetForTest()
        // Every AuthRepository call in this test then goes to the stub server.
        NetworkManager.init(RuntimeEnvironment.getApplication(), server.baseUrl())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Clears the stub URL so no later test reaches a server that has been shut down.
        NetworkManager.resetForTest()
    }

    @Test
    fun sendCodeThenLoginWithThatCodeGivesToken() = runBlocking {
        val repo = AuthRepository()
        assertTrue(repo.sendCode(PHONE).isSuccess)

        // codeFor reads back the code the server issued for this phone; it is null if no code was
        // sent.
        val data = repo.login(PHONE, server.codeFor(PHONE)!!).getOrThrow()

        assertEquals(server.tokenFor(PHONE), data.token)
    }

    @Test
    fun serverFailuresCarryServerCodeAndMessage() = runBlocking {
        val repo = AuthRepository()
        repo.sendCode(PHONE)
        val good = server.codeFor(PHONE)!!
        // Always a six-digit code that differs from the one issued.
        val wrong = if (good == "123456") "654321" else "123456"

        val badCode = repo.login(PHONE, wrong).exceptionOrNull() as ApiException
        assertEquals(SignInStubServer.CODE_BAD_CODE, badCode.code)
        assertEquals("验证码错误或已失效", badCode.message)

        // A blank phone is rejected with the server's own code and message, so the request does
        // reach the server.
        val badPhone = repo.sendCode(" ").exceptionOrNull() as ApiException
        assertEquals(SignInStubServer.CODE_BAD_PHONE, badPhone.code)
        assertEquals("请输入手机号", badPhone.message)
    }

    @Test
    fun unreachableServerGivesFriendlyMessage() = runBlocking {
        val repo = AuthRepository()
        // Shut down before any call, so the request cannot connect.
        server.shutdown()

        val error = repo.login(PHONE, "123456").exceptionOrNull() as ApiException

        // A connection failure is reported with the local code, not a server code.
        assertEquals(ApiException.CODE_LOCAL, error.code)
        assertEquals("网络连接失败", error.message)
    }

    @Test
    fun requestsCarryUserAgentAndStoredToken() = runBlocking {
        val repo = AuthRepository()
        repo.sendCode(PHONE)
        // Set between the two calls, so only the second request should carry the token.
        UserPrefs.accessToken = "tok-42"
        repo.sendCode(PHONE)

        // Destructuring needs at least two recorded requests, one from each sendCode.
        val (before, after) = server.requests
        assertNull(before.getHeader("Authorization"))
        assertEquals("Bearer tok-42", after.getHeader("Authorization"))
        // Only the prefix is checked, so the rest of the User-Agent may vary.
        assertTrue(after.getHeader("User-Agent")!!.startsWith("AndroidEmptyProject/1.0"))
    }

    private companion object {
        const val PHONE = "13800000000"
    }
}
