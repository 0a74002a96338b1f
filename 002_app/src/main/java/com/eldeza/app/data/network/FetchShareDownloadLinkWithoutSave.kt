/*
 * Gets a download URL for one file in a share using the caller's cookie, without saving the file
 * to the user's drive. It posts the same JSON body as the guest variant, but through postJson with
 * the cookie. Inside use it passes the request and response to mergeCookieFromResponse, then
 * checks status and code and maps the first data entry to a DownloadLink.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 获取分享文件的下载直链（不保存到网盘）
 *
 * - 鉴权：用传入的 cookie 作为 Cookie；这里 merge Set-Cookie（静默刷新）
 * - 接口：POST https://drive-pc.quark.cn/1/clouddrive/file/download
 */
internal suspend fun QuarkApi.getShareDownloadLinkWithoutSave(
    fid: String,
    fidToken: String,
    shareId: String,
    stoken: String,
    cookie: String
): DownloadLink = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("fids", JSONArray().put(fid))
        .put("fids_token", JSONArray().put(fidToken))
        .put("pwd_id", shareId)
        .put("stoken", stoken)
        .put("speedup_session", "")
        .put("token", "")
        .toString()
    val req = postJson(
        "$base/1/clouddrive/file/download?$query&sys=win32&ve=3.23.2",
        cookie,
        body
    )
    val resp = client.newCall(req).execute()
    val bodyStr = resp.use {
        // Runs while the response is still open and before the body is read, so it happens even
        // when the empty-body exception follows.
        mergeCookieFromResponse(req, it)
        it.body?.string() ?: throw QuarkApiException("获取下载链接失败：响应为空")
    }

    val json = runCatching { JSONObject(bodyStr) }.getOrNull()
        ?: throw QuarkApiException("响应解析失败（HTTP ${resp.code}）")
    // status=200 或 code=0 都视为成功
    val status = json.optInt("status")
    val code = json.optInt("code")
    // Either status 200 or code 0 is enough; a reply with neither throws with its code.
    if (status != 200 && code != 0) {
        throw QuarkApiException(noSaveErrorMessage(code, json.optString("message")), code)
    }
    val arr = json.optJSONArray("data") ?: throw QuarkApiException("响应缺少 data")
    if (arr.length() == 0) throw QuarkApiException("未返回下载链接")
    val it = arr.optJSONObject(0) ?: throw QuarkApiException("未返回下载链接")
    // Unlike the guest path, newPugs is not passed here.
    DownloadLink(
        fid = it.optString("fid"),
        fileName = it.optString("file_name").ifEmpty { it.optString("filename") },
        downloadUrl = it.optString("download_url"),
        size = it.optLong("size")
    )
}
