/*
 * Wraps OkHttp for video-site requests. `request` runs one call on the IO dispatcher with a
 * per-call redirect setting and reads it into a fully loaded RawResponse, mapping I/O failures to
 * NETWORK. `getText`, `getJson` and `postForm` add `requireSuccess`, which maps non-2xx statuses
 * to BLOCKED, NOT_FOUND or UNKNOWN, and `getJson` also maps bad JSON to UNKNOWN. `expandRedirect`
 * reuses `request` with redirects off to resolve one hop, and the string helpers hold no state.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.network.HttpClients
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * 各视频站点 HTTP 请求的公共工具。
 *
 * 统一错误映射与重定向控制。
 */
object VideoHttp {

    // 桌面 Chrome 的 UA。
    const val UA_CHROME =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    const val UA_IPHONE =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"

    /**
     * 使用 OkHttp 的同步 client 在 IO 里发请求。
     * 读取响应体失败时抛出 NETWORK 错误。
     */
    suspend fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        followRedirects: Boolean = true,
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() },
    ): RawResponse = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url).headers(buildHeaders(headers))
        // The method is upper-cased, so "post" takes the POST branch. A POST with no body sends an
        // empty form, since OkHttp needs a body for POST. Other methods pass the body as given.
        when (method.uppercase(Locale.ROOT)) {
            "GET" -> builder.get()
            "POST" -> builder.post(body ?: FormBody.Builder().build())
            else -> builder.method(method.uppercase(Locale.ROOT), body)
        }
        // `newBuilder` derives a client from the provided one, so the redirect flag set here
        // applies only to this call.
        val client = clientProvider().newBuilder()
            .followRedirects(followRedirects)
            .build()
        val resp = try {
            client.newCall(builder.build()).execute()
        } catch (t: IOException) {
            // Only IOException is mapped to NETWORK; any other exception from the call propagates
            // unchanged.
            throw VideoParseException(VideoParseErrorKind.NETWORK, "请求失败：$url", t)
        }
        resp.use {
            // A body that fails to read is mapped to NETWORK, the same as a failed call.
            val text = try {
                // A null body becomes empty text, so callers always get a String.
                it.body?.string().orEmpty()
            } catch (t: IOException) {
                throw VideoParseException(VideoParseErrorKind.NETWORK, "请求失败：$url", t)
            }
            RawResponse(
                status = it.code,
                body = text,
                headers = it.headers.names().associateWith { name -> it.header(name).orEmpty() },
                finalUrl = it.request.url.toString(),
            )
        }
    }

    internal fun buildHeaders(headers: Map<String, String>): Headers {
        val hb = Headers.Builder()
        for ((k, v) in headers) hb.add(k, v)
        return hb.build()
    }

    /**
     * Holds an already-read response, so nothing in it needs closing.
     */
    data class RawResponse(
        val status: Int,
        val body: String,
        val headers: Map<String, String>,
        val finalUrl: String,
    )

    fun requireSuccess(response: RawResponse, what: String) {
        /**
         * Any status outside 200..299 throws. For example, 429 gives BLOCKED, 410 gives NOT_FOUND
         * and 302 gives UNKNOWN.
         */
        if (response.status !in 200..299) {
            when (response.status) {
                403, 429, 418 -> throw VideoParseException(
                    VideoParseErrorKind.BLOCKED,
                    "$what 被风控拦截（HTTP ${response.status}）"
                )

                404, 410 -> throw VideoParseException(
                    VideoParseErrorKind.NOT_FOUND,
                    "$what 不存在（HTTP ${response.status}）"
                )

                else -> throw VideoParseException(
                    VideoParseErrorKind.UNKNOWN,
                    "$what 请求失败（HTTP ${response.status}）"
                )
            }
        }
    }

    /** GET 请求并返回响应文本（非 2xx 时抛出）。 */
    suspend fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        what: String = "解析",
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() },
    ): String {
        val resp = request(url = url, headers = headers, clientProvider = clientProvider)
        requireSuccess(resp, what)
        return resp.body
    }

    /** GET 请求并把响应解析为 JSON 对象。 */
    suspend fun getJson(
        url: String,
        headers: Map<String, String> = emptyMap(),
        what: String = "解析",
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() },
    ): JSONObject {
        val text = getText(url = url, headers = headers, what = what, clientProvider = clientProvider)
        return try {
            // The top level must be a JSON object, so an array or HTML body ends up as UNKNOWN.
            JSONObject(text)
        } catch (t: Throwable) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "$what 返回的不是合法 JSON", t)
        }
    }

    /** 表单 POST，返回响应文本。 */
    suspend fun postForm(
        url: String,
        form: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
        what: String = "解析",
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() },
    ): String {
        val fb = FormBody.Builder()
        for ((k, v) in form) fb.add(k, v)
        // The form pairs are sent URL-encoded as the POST body, and the same status rules as
        // `getText` apply.
        val resp = request(url = url, method = "POST", headers = headers, body = fb.build(), clientProvider = clientProvider)
        requireSuccess(resp, what)
        return resp.body
    }

    /**
     * 手动走重定向——不跟随重定向发请求，再读 `Location` 或最终 URL。
     */
    suspend fun expandRedirect(
        url: String,
        headers: Map<String, String> = emptyMap(),
        clientProvider: () -> OkHttpClient = { HttpClients.apiClient() },
    ): String? {
        val resp = request(
            url = url,
            headers = headers,
            followRedirects = false,
            clientProvider = clientProvider,
        )
        if (resp.status in 300..399) {
            // This returns the Location value exactly as sent, which may be relative, or null if a
            // 3xx response has none. The name is matched case-insensitively.
            return resp.headers.entries.firstOrNull { it.key.equals("Location", ignoreCase = true) }?.value
        }
        return if (resp.finalUrl != url) resp.finalUrl else null
    }

    /**
     * 从页面 HTML 里提取 `key = ...` 与 `stopAt` 之间的内容（去掉首尾空白）。
     */
    fun extractInlineJson(html: String, key: String, stopAt: String = "</script>"): String? {
        // The non-greedy group stops at the first `stopAt` after the key, and DOT_MATCHES_ALL lets
        // it span lines. For example, "data = {..};</script>" yields "{..};", keeping the
        // semicolon.
        val pattern = Regex("""${Regex.escape(key)}\s*=\s*(.*?)${Regex.escape(stopAt)}""", RegexOption.DOT_MATCHES_ALL)
        val match = pattern.find(html) ?: return null
        val raw = match.groupValues.getOrNull(1)?.trim() ?: return null
        return raw
    }

    /** 去掉引号转义 `\"`，并把 `\\/` 还原为 `/`。 */
    fun unescapeQuotes(text: String): String =
        text.replace("\\\"", "\"").replace("\\\\/", "/")

    /** 把 `//` 协议相对/`http://` URL 升级为 `https://`。 */
    fun secureUrl(url: String): String = when {
        url.startsWith("//") -> "https:$url"
        url.startsWith("http://") -> "https://" + url.removePrefix("http://")
        else -> url
    }
}
