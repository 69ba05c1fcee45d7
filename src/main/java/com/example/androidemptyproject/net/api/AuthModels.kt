/*
 * Request and answer bodies of the auth API: the send-code request, the login request and the
 * data a successful login returns.
 */
package com.example.androidemptyproject.net.api

/** 发送验证码请求：手机号 + 应用包名 */
data class SendCodeReq(val phone: String, val packageName: String)

/** 验证码登录请求：手机号、验证码、应用名、应用包名 */
data class LoginReq(val phone: String, val code: String, val appName: String, val packageName: String)

/** 登录成功返回：访问令牌，后续请求以 Bearer 方式携带 */
data class LoginData(val token: String)
