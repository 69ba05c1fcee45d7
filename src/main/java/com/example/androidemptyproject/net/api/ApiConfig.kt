/*
 * Holds the network constants: base URL choice, timeouts in seconds, header names, default user
 * agent and the checks for business success codes.
 */
package com.example.androidemptyproject.net.api

/** 当前唯一环境 base URL */
object ApiConfig {
    const val RELEASE_BASE_URL = "https://partner.service.example/api/"

    /** 与 Release 同源 */
    const val DEBUG_BASE_URL = "https://partner.service.example/api/"

    const val CALL_TIMEOUT_SECONDS = 30L
    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L

    /** V2 业务成功 code：0 / 1 / 200 */
    const val CODE_SUCCESS = 0
    const val CODE_SUCCESS_V2 = 1
    const val CODE_HTTP_OK = 200

    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"

    /** 表明 App 身份的默认 UA */
    const val USER_AGENT_DEFAULT = "AndroidEmptyProject/1.0 (com.sample.notesapp; Android)"

    /** `Bearer` + 一个空格 */
    const val BEARER_PREFIX = "Bearer "

    /**
     * Both constants hold the same text, so isDebug changes nothing until they differ.
     */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    /**
     * Any of 0, 1 or 200 counts as success; null or any other value is false, e.g. 200 gives true,
     * 2 gives false.
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /** 仅 `code == 1` 判成功 */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2
}
