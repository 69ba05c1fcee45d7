/*
 * The failure that the auth calls report: a business error code from the server with its message,
 * or, for a failure that never reached a server answer, only a readable message.
 */
package com.example.androidemptyproject.net.api

/** 接口业务失败；[code] 为服务端返回的 code，网络等本地失败时为 [CODE_LOCAL]。 */
class ApiException(val code: Int, message: String) : Exception(message) {

    constructor(message: String) : this(CODE_LOCAL, message)

    companion object {
        /** 没有服务端 code 的本地失败（网络不通、解析失败等） */
        const val CODE_LOCAL = -1
    }
}
