/*
 * Requests a download URL for one shared file using the guest pugs session instead of a user
 * cookie. The request is sent with guestPugs. Any pugs found in the reply's Set-Cookie headers
 * then replaces guestPugs, and the JSON reply is checked and reduced to a DownloadLink for its
 * first entry.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 获取分享文件的下载直链（免登录设备）
 *
 * 走 drive-pc.quark.cn 的 /1/clouddrive/file/download 接口：
 * - 免登录设备自带 pugs（设备级会话 cookie），无需用户登录；
 * - 用 POST JSON body，参数 fids / fids_token / pwd_id / stoken。
 *
 * - 自动刷新 pugs：响应回来时把服务端下发的 pugs 刷新进 guestPugs；
 * - 鉴权失败：直接抛 QuarkApiException，不在内部刷新。
 */
internal suspend fun QuarkApi.getGuestShareDownloadLink(
    fid: String,
    fidToken: String,
    shareId: String,
    stoken: String
): DownloadLink = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("fids", JSONArray().put(fid))
        .put("fids_token", JSONArray().put(fidToken))
        .put("pwd_id", shareId)
        .put("stoken", stoken)
        .put("speedup_session", "")
        .put("token", "")
        .toString()
    val req = postJsonGuest(
        "$base/1/clouddrive/file/download?$query&sys=win32&ve=3.23.2",
        guestPugs,
        body
    )
    val resp = client.newCall(req).execute()
    // Headers are read before the body, but guestPugs is only updated after the body is read, so a
    // null body throws and leaves the old guestPugs in place.
    val respPugs = pugsFromSetCookies(resp.headers("Set-Cookie"))
    val bodyStr = resp.use { it.body?.string() ?: throw QuarkApiException("获取下载链接失败：响应为空") }
    respPugs?.let { guestPugs = it }

    val json = runCatching { JSONObject(bodyStr) }.getOrNull()
        ?: throw QuarkApiException("响应解析失败（HTTP ${resp.code}）")
    val status = json.optInt("status")
    val code = json.optInt("code")
    // Throws only when both markers fail: status 500 with code 0 passes, while status 500 with
    // code 41 throws and carries code 41.
    if (status != 200 && code != 0) {
        throw QuarkApiException(guestErrorMessage(code, json.optString("message")), code)
    }
    val arr = json.optJSONArray("data") ?: throw QuarkApiException("响应缺少 data")
    if (arr.length() == 0) throw QuarkApiException("未返回下载链接")
    val it = arr.optJSONObject(0) ?: throw QuarkApiException("未返回下载链接")
    // Only the first data entry is used, and newPugs falls back to the current guestPugs when the
    // reply carried no pugs.
    DownloadLink(
        fid = it.optString("fid"),
        fileName = it.optString("file_name").ifEmpty { it.optString("filename") },
        downloadUrl = it.optString("download_url"),
        size = it.optLong("size"),
        newPugs = respPugs ?: guestPugs
    )
}
