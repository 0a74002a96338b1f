/*
 * VideoHttp runs HTTP calls through OkHttp on the IO dispatcher and returns each result as a
 * RawResponse with the status, body text, headers and final URL. getText, getJson and postForm
 * call request first and then requireSuccess, which turns a non-2xx status into a
 * VideoParseException of a matching kind. A RequestClient in the coroutine context overrides the
 * clientProvider argument. Helpers expand short links, pull inline JSON out of HTML and normalize
 * URL schemes.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.network.HttpClients
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * 各协议复用的轻量 HTTP 客户端，底层基于应用共享 OkHttpClient（[HttpClients.apiClient]）。
 *
 * 请求客户端可通过协程上下文里的 [RequestClient] 临时替换。
 */
internal object VideoHttp {

    data class RawResponse(
        val status: Int,
        val body: String,
        val headers: Map<String, String>,
        /** 跟随重定向后的最终 URL（未发生重定向时等于请求 URL）。 */
        val finalUrl: String
    )

    const val UA_CHROME =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    const val UA_IPHONE =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"

    /**
     * 协程请求上下文：提供当前方法应使用的 [OkHttpClient] 与浏览器回退策略。
     */
    class RequestClient(
        val client: OkHttpClient,
        /** 是否允许使用浏览器方式请求。 */
        val allowBrowser: () -> Boolean = { true }
    ) : AbstractCoroutineContextElement(Key) {
        // This companion Key is what lets request look the element up with
        // coroutineContext[RequestClient].
        companion object Key : CoroutineContext.Key<RequestClient>
    }

    /** 底层发起请求（不做状态码失败抛错，交由上层判定）。 */
    suspend fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        followRedirects: Boolean = true,
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }
    ): RawResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .headers(headers.toHeaders())
            .apply {
                // The method name is upper-cased, so "get" matches too. A POST without a body
                // sends an empty form. Any other method passes body as given.
                when (method.uppercase()) {
                    "GET" -> get()
                    "POST" -> post(body ?: FormBody.Builder().build())
                    else -> method(method.uppercase(), body)
                }
            }
            .build()
        // If the context holds a RequestClient, it wins, and the elvis never calls clientProvider.
        val base = coroutineContext[RequestClient]?.client ?: clientProvider()
        // 是否跟随重定向由调用方按请求决定。
        val call = base.newBuilder().followRedirects(followRedirects).build()
        // Only IOException is wrapped as NETWORK. Other exceptions thrown by execute propagate
        // unchanged.
        val response = try {
            call.newCall(request).execute()
        } catch (e: IOException) {
            throw VideoParseException(VideoParseErrorKind.NETWORK, "请求失败：$url", e)
        }
        // use closes the response even if reading fails. A body read error is NETWORK, like a failed
        // call. Repeated headers such as Set-Cookie keep only their last value.
        response.use { resp ->
            RawResponse(
                status = resp.code,
                body = try {
                    // A response with no body yields "" rather than null.
                    resp.body?.string() ?: ""
                } catch (e: IOException) {
                    throw VideoParseException(VideoParseErrorKind.NETWORK, "请求失败：$url", e)
                },
                headers = resp.headers.names().associateWith { resp.header(it) ?: "" },
                finalUrl = resp.request.url.toString()
            )
        }
    }

    /** 把请求头映射逐项写入 [Headers]。 */
    internal fun Map<String, String>.toHeaders(): Headers {
        val builder = Headers.Builder()
        for ((name, value) in this) {
            // Each map key appears once. OkHttp's add rejects names or values with illegal
            // characters by throwing IllegalArgumentException.
            builder.add(name, value)
        }
        return builder.build()
    }

    /** 校验状态码，失败时抛出带友好文案的异常。 */
    fun requireSuccess(response: RawResponse, what: String) {
        // Only 2xx passes. For example, 429 becomes BLOCKED, 410 becomes NOT_FOUND, and 302 or 500
        // fall to UNKNOWN.
        if (response.status !in 200..299) {
            throw when (response.status) {
                403, 418, 429 -> VideoParseException(
                    VideoParseErrorKind.BLOCKED,
                    "$what 被风控拦截（HTTP ${response.status}）"
                )
                404, 410 -> VideoParseException(
                    VideoParseErrorKind.NOT_FOUND,
                    "$what 不存在（HTTP ${response.status}）"
                )
                else -> VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "$what 请求失败（HTTP ${response.status}）"
                )
            }
        }
    }

    suspend fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        what: String = "解析",
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }
    ): String {
        val response = request(url, headers = headers, clientProvider = clientProvider)
        requireSuccess(response, what)
        return response.body
    }

    suspend fun getJson(
        url: String,
        headers: Map<String, String> = emptyMap(),
        what: String = "解析",
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }
    ): JSONObject {
        val text = getText(url, headers, what, clientProvider)
        return try {
            // The body must be a JSON object. Text such as "[1,2]" or HTML throws, and any
            // Throwable here is reported as UNKNOWN with the cause attached.
            JSONObject(text)
        } catch (e: Throwable) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "$what 返回的不是合法 JSON", e)
        }
    }

    suspend fun postForm(
        url: String,
        form: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
        what: String = "解析",
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }
    ): String {
        val builder = FormBody.Builder()
        form.forEach { (k, v) -> builder.add(k, v) }
        // An empty form map still sends a POST, with an empty form body.
        val response = request(url, "POST", headers, builder.build(), clientProvider = clientProvider)
        requireSuccess(response, what)
        return response.body
    }

    /**
     * 展开短链接：不跟随重定向，3xx 时取 Location；
     * 否则在最终 URL 与请求 URL 不同时返回最终 URL。
     */
    suspend fun expandRedirect(
        url: String,
        headers: Map<String, String> = emptyMap(),
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }
    ): String? {
        val response = request(url, headers = headers, followRedirects = false, clientProvider = clientProvider)
        return if (response.status in 300..399) {
            // The Location lookup ignores case. It gives null when the header is absent and
            // returns a relative value unchanged.
            response.headers.entries.firstOrNull { it.key.equals("Location", true) }?.value
        } else if (response.finalUrl != url) {
            response.finalUrl
        } else null
    }

    /** 从正文中提取形如 `key = {...}` 的内联 JSON（用于 window.__xxx__ 等）。 */
    fun extractInlineJson(html: String, key: String, stopAt: String = "</script>"): String? {
        // The lazy group stops at the first stopAt after the first match of key. For example, key
        // "window.__D__" on `window.__D__ = {"a":1};</script>` yields `{"a":1};`. The trailing
        // semicolon is kept, because trim removes only whitespace.
        val regex = Regex(Regex.escape(key) + "\\s*=\\s*(.*?)" + Regex.escape(stopAt), RegexOption.DOT_MATCHES_ALL)
        return regex.find(html)?.groupValues?.getOrNull(1)?.trim()
    }

    /**
     * Quotes are handled first: `\"` becomes `"`, and the three-character run of two backslashes
     * and a slash becomes `/`.
     */
    fun unescapeQuotes(text: String): String = text.replace("\\\"", "\"").replace("\\\\/", "/")

    fun secureUrl(url: String): String {
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("http://") -> "https://${url.removePrefix("http://")}"
            else -> url
        }
    }
}
