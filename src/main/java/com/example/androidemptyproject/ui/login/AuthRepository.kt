/*
 * Wraps the auth API's send-code and login calls as suspend functions that run on the IO
 * dispatcher and report every outcome as a `Result` instead of throwing. A call succeeds only when
 * `ApiConfig.isSuccessV2Strict` accepts the response code, and `login` also needs non-null data. A
 * thrown `ApiException` is passed through unchanged. Any other throwable becomes an `ApiException`
 * whose text comes from `friendlyMessage`.
 */
package com.example.androidemptyproject.ui.login

import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.api.ApiException
import com.example.androidemptyproject.net.api.AuthApiService
import com.example.androidemptyproject.net.api.LoginData
import com.example.androidemptyproject.net.api.LoginReq
import com.example.androidemptyproject.net.api.SendCodeReq
import com.example.androidemptyproject.net.http.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository {

    /**
     * Created once per repository instance and shared by both calls.
     */
    private val api = NetworkManager.createService(AuthApiService::class.java)

    suspend fun sendCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.sendCode(SendCodeReq(phone, "com.example.tidelog"))
            if (ApiConfig.isSuccessV2Strict(resp.code)) {
                Result.success(Unit)
            } else {
                // Keeps the server's code but puts a default text in place of a blank message.
                Result.failure(ApiException(resp.code, resp.message.ifBlank { "发送验证码失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (t: Throwable) {
            Result.failure(ApiException(friendlyMessage(t)))
        }
    }

    suspend fun login(phone: String, code: String): Result<LoginData> = withContext(Dispatchers.IO) {
        try {
            val resp = api.login(LoginReq(phone, code, AppConfig.APP_NAME, "com.example.tidelog"))
            // A success code with null data still counts as a failure.
            if (ApiConfig.isSuccessV2Strict(resp.code) && resp.data != null) {
                Result.success(resp.data)
            } else {
                Result.failure(ApiException(resp.code, resp.message.ifBlank { "登录失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (t: Throwable) {
            Result.failure(ApiException(friendlyMessage(t)))
        }
    }

    private fun friendlyMessage(t: Throwable): String {
        // A null or blank message gives the generic network-failure text.
        val raw = t.message?.takeIf { it.isNotBlank() } ?: return "网络请求失败"
        // Checks run in order and the first match wins, so "Failed to connect to host" maps to
        // 网络连接失败; messages that match no rule are returned unchanged.
        return when {
            raw.contains("argument type mismatch", ignoreCase = true) -> "请求参数类型错误"
            raw.contains("connect timed out", ignoreCase = true) -> "网络连接超时"
            raw.contains("Failed to connect", ignoreCase = true) -> "网络连接失败"
            raw.contains("Unable to resolve host", ignoreCase = true) -> "无法解析服务器地址"
            raw.contains("JSON", ignoreCase = true) -> "服务器返回数据异常"
            else -> raw
        }
    }
}
