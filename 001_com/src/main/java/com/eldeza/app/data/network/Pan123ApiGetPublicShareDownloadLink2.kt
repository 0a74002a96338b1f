/*
 * Gets a direct download URL for one file in a public share without logging in, by calling the
 * share service's guest web endpoints. It first looks up the share to learn its owner ID, which
 * the local publicPost uses to build the host for later calls. It then checks traffic and payment
 * flags, requests download info with the file's tokens, and accepts the first dispatch node that
 * passes host checks. Every failed check throws Pan123ShareUnavailable with a user-facing message,
 * and fetchJson caps each reply body.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun Pan123Api.getPublicShareDownloadLink2(file: ShareFile, shareKey: String): DownloadLink {
    // require throws IllegalArgumentException for a directory, a negative size, or a share key
    // that is not two alphanumeric runs joined by one hyphen, such as "ab12-CD34".
    require(!file.isdir && file.fsize >= 0L && shareKey.matches(Regex("[A-Za-z0-9]+-[A-Za-z0-9]+")))
    // fid must parse as a positive Long, so "0", "-5" or "abc" are rejected before any network
    // call.
    val fileId = file.fid.toLongOrNull()?.takeIf { it > 0L } ?: throw Pan123ShareUnavailable("无法确认所选文件")
    // Redirects are not followed, so a 3xx reply counts as unsuccessful in fetchJson and is
    // rejected.
    val client = httpClient().newBuilder().followRedirects(false).followSslRedirects(false).build()
    // Posts to the share owner's web host and returns the "data" object of a successful reply.
    suspend fun JSONObject.publicPost(path: String, body: JSONObject): JSONObject { val domain = "https://${optLong("UserID").takeIf { it > 0L } ?: throw Pan123ShareUnavailable("官网暂未确认这个分享")}.share.123pan.cn"; val response = client.newCall(Request.Builder().url(domain + path).header("Origin", domain).header("Referer", "$domain/123pan/$shareKey").header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36").header("platform", "web").post(body.toString().toRequestBody(jsonMediaType)).build()).execute().fetchJson(); if (response.optInt("code", -1) != 0) throw Pan123ShareUnavailable("官网暂未允许访客下载，请打开分享检查"); return response.optJSONObject("data") ?: throw Pan123ShareUnavailable("官网暂未允许访客下载，请打开分享检查") }
    val info = client.newCall(Request.Builder().url("https://www.123865.com/gsb/s/share-key".toHttpUrl().newBuilder().addQueryParameter("shareKey", shareKey).build()).build()).execute().fetchJson().optJSONObject("info")?.takeIf { it.optInt("code", -1) == 0 }?.optJSONObject("data") ?: throw Pan123ShareUnavailable("官网暂未确认这个分享")
    val traffic = info.publicPost("/api/share/download/traffic/check", JSONObject().put("shareKey", shareKey).put("fileIds", JSONArray().put(fileId)))
    // Blocked but neither paid nor over the traffic limit means login is needed; this is checked
    // before the broader test below.
    if (traffic.opt("isBlocked") == true && traffic.opt("isPay") == false && traffic.opt("isTrafficExceeded") == false) throw Pan123ShareUnavailable("此文件需要登录123云盘后下载")
    // opt returns null for a missing key, so a missing flag, or any value other than false, also
    // rejects the file.
    if (listOf("isBlocked", "isPay", "isTrafficExceeded").any { traffic.opt(it) != false }) throw Pan123ShareUnavailable("这个文件当前未开放免登录下载，请打开分享检查")
    // The reply's fileId must equal fid as a string, so "7" and "007" would not match.
    val (flag, etag) = downloadTokens(file.fidToken); val node = info.publicPost("/api/v2/share/download/info", JSONObject().put("ShareKey", shareKey).put("FileID", fileId).put("S3keyFlag", flag).put("Size", file.fsize).put("Etag", etag)).takeIf { it.optString("fileId") == file.fid } ?: throw Pan123ShareUnavailable("官网返回的文件与所选文件不一致")
    // A single leading slash and no backslash keep resolve on the node's host rather than letting
    // the path name another host.
    val path = node.optString("downloadPath"); if (!path.startsWith("/") || path.startsWith("//") || path.contains('\\')) throw Pan123ShareUnavailable("官网暂未返回可识别的下载节点")
    // Only HTTPS nodes on the expected CDN domain, on port 443 and without credentials, are accepted.
    val dispatches = node.optJSONArray("dispatchList") ?: JSONArray(); val source = (0 until dispatches.length()).firstNotNullOfOrNull { val prefix = runCatching { dispatches.optJSONObject(it)?.optString("prefix")?.toHttpUrl() }.getOrNull() ?: return@firstNotNullOfOrNull null; val host = prefix.takeIf { it.isHttps && it.port == 443 && it.username.isEmpty() && it.password.isEmpty() && it.host.endsWith(".cjjd19.com") } ?: return@firstNotNullOfOrNull null; host.resolve(path)?.takeIf { it.host == host.host && it.isHttps } } ?: throw Pan123ShareUnavailable("官网暂未返回可识别的下载节点")
    return DownloadLink(file.fid, file.fname, source.toString(), file.fsize)
}

// Reads the body as JSON, rejecting bodies larger than 64 KiB.
private fun Response.fetchJson(): JSONObject { use { if (!it.isSuccessful) throw Pan123ShareUnavailable("官网暂未提供访客下载，请打开分享检查"); return JSONObject(it.body?.source()?.let { source -> if (source.request(65_537)) throw Pan123ShareUnavailable("官网访客下载响应过大") else source.readUtf8() } ?: throw Pan123ShareUnavailable("官网访客下载响应为空")) } }
