/*
 * Posts a fixed JSON registration body, with a mobile Safari User-Agent and Referer, and returns a
 * ttwid cookie value. Both the Set-Cookie headers and the body's redirect_url are read inside one
 * use block, before the response is closed. IOException is mapped to NETWORK, while a non-2xx
 * status or no cookie is mapped to UNKNOWN.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.data.network.HttpClients
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 走注册接口换取 ttwid Cookie。
 *
 * 优先取 JSON body 的 `redirect_url` 经 `callbackTtwid` 换回的 ttwid，
 * 其次取注册响应 `Set-Cookie` 头中的 ttwid，都没拿到则抛异常。
 */
internal suspend fun registerTtwidRequest(): String {
    val client = HttpClients.apiClient()
    val bodyStr = "{\"region\":\"cn\",\"aid\":1768,\"needFid\":false,\"service\":\"www.iesdouyin.com\",\"union\":true,\"fid\":\"\"}"
    val body = bodyStr.toRequestBody("application/json".toMediaType())
    val request = Request.Builder()
        .url("https://ttwid.bytedance.com/ttwid/union/register/")
        .header(
            "User-Agent",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
        )
        .header("Referer", "https://www.iesdouyin.com/")
        .post(body)
        .build()
    // Only IOException from the call is wrapped as a NETWORK error.
    val response = try {
        client.newCall(request).execute()
    } catch (e: IOException) {
        throw VideoParseException(VideoParseErrorKind.NETWORK, "ttwid 注册请求失败", e)
    }
    response.use { resp ->
        if (!resp.isSuccessful) {
            throw VideoParseException(VideoParseErrorKind.UNKNOWN, "ttwid 注册失败（HTTP ${resp.code}）")
        }
        // Set-Cookie 响应头中的 ttwid
        val cookieFromHeader = resp.headers
            .values("Set-Cookie")
            .firstNotNullOfOrNull { horizontalCookie -> DouyinParser.extractTtwid(horizontalCookie) }

        // body 的 redirect_url 经 callbackTtwid 换回的 ttwid
        val redirectUrl = try {
            // An empty or malformed body is caught and gives "". A missing redirect_url gives ""
            // through optString.
            JSONObject(resp.body?.string().orEmpty()).optString("redirect_url")
        } catch (e: Exception) {
            ""
        }
        val cookieFromRedirect = if (redirectUrl.isBlank()) {
            null
        } else try {
            DouyinParser.callbackTtwid(client, redirectUrl)
        } catch (e: IOException) {
            null
        }

        // For example, if the redirect fails but a header carries ttwid, the header value is
        // returned.
        return cookieFromRedirect ?: cookieFromHeader
            ?: throw VideoParseException(VideoParseErrorKind.UNKNOWN, "ttwid 注册未返回可用 Cookie")
    }
}
