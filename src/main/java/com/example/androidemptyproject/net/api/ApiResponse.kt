/*
 * The envelope every API answer comes in: a business code, a message and the payload. Each field
 * has a default, so an answer that leaves one out still parses.
 */
package com.example.androidemptyproject.net.api

/** 通用响应外壳：code + message + data；是否成功由 [ApiConfig] 判定。 */
data class ApiResponse<T>(
    val code: Int = ApiException.CODE_LOCAL,
    val message: String = "",
    val data: T? = null,
)
