package com.eldeza.app.data.download

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * HLS / MP4 预览请求的地址与请求头规则：
 * - 预览入口只接受 HTTPS；
 * - 重定向与分片地址只能是 http(s)，且不能从 HTTPS 降级到 HTTP；
 * - Cookie / Referer / Authorization 等凭据头只发给凭据来源（同协议、主机、端口）。
 */
object HlsRequestPolicy {

    private val CREDENTIAL_HEADERS = setOf("cookie", "referer", "authorization", "proxy-authorization")

    /** 预览入口地址：不是 HTTPS 时返回 null。 */
    fun initialUrl(url: String): HttpUrl? = url.trim().toHttpUrlOrNull()?.takeIf { it.isHttps }

    /** 发往 [target] 的请求头：目标不是 [credentialOrigin] 时去掉凭据头。 */
    fun headersFor(target: HttpUrl, credentialOrigin: HttpUrl, headers: Map<String, String>): Map<String, String> {
        val sameOrigin = target.scheme == credentialOrigin.scheme &&
            target.host == credentialOrigin.host && target.port == credentialOrigin.port
        return if (sameOrigin) headers else headers.filterKeys { it.lowercase() !in CREDENTIAL_HEADERS }
    }

    /** 以 [base] 解析 Location / 分片 URI；不是 http(s) 或从 HTTPS 降级时返回 null。 */
    fun resolve(base: HttpUrl, ref: String): HttpUrl? {
        val next = base.resolve(ref.trim()) ?: return null
        if (base.isHttps && !next.isHttps) return null
        return next
    }
}
