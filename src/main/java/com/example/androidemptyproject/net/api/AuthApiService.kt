/*
 * Retrofit description of the auth API: send a verification code to a phone number, and log in
 * with that number and code. Both post JSON and answer in the ApiResponse envelope.
 */
package com.example.androidemptyproject.net.api

import retrofit2.http.Body
import retrofit2.http.POST

/** 登录相关接口，路径相对于 base URL。 */
interface AuthApiService {

    /** 发送短信验证码；成功时无 data。 */
    @POST("auth/send-code")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<Unit>

    /** 手机号 + 验证码登录；成功时 data 为 [LoginData]。 */
    @POST("auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>
}
