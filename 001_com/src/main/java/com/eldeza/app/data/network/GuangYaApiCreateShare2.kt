/*
 * Creates a share link for the given files and returns it as ShareInfo. The body is built from the
 * arguments and sent with the access token. The reply's shareUrl is used, or a URL is built from
 * the share id when shareUrl is blank.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.ShareInfo
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun GuangYaApi.createShare(
    fileIds: List<String>,
    title: String,
    passcode: String?,
    expireDays: Int?,
    accessToken: String,
): ShareInfo {
    val fileIdsJson = JSONArray().apply { fileIds.forEach(::put) }
    // A null passcode becomes empty: a blank value selects shareType 0, and a non-blank one
    // selects shareType 1.
    val passcodeValue = passcode.orEmpty()
    val body = JSONObject()
        .put("fileIds", fileIdsJson)
        .put("title", title)
        .put("validateDuration", expireDays ?: 0)
        .put("shareType", if (passcodeValue.isBlank()) 0 else 1)
        .put("code", passcodeValue)
        .put("autoFillCode", false)
        .put("trafficLimit", "0")
        .put("maxRestoreCount", 0)
        .put("downloadType", 1)
        .toString()
    val json = executeJson(
        businessRequest(
            "https://api.guangyapan.com/userres/v1/share_file",
            body,
            null,
            accessToken,
        ).build(),
    )
    json.ensureSuccess("创建分享失败")
    val data = json.dataObject() ?: error("创建分享失败")
    val shareUrl = data.optString("shareUrl")
    val shareId = firstNonBlank(data.optString("shareId"), data.optString("id"))
    // With no shareUrl and no share id the call fails; for example, shareId "abc" yields the
    // /s/abc page URL.
    val finalUrl = shareUrl.ifBlank {
        if (shareId.isBlank()) error("创建分享失败") else "https://www.guangyapan.com/s/$shareId"
    }
    // The code falls back to the passcode that was sent when the server returns none, and the last
    // field is always 0.
    return ShareInfo(
        finalUrl,
        data.optString("code").ifBlank { passcodeValue },
        shareId,
        title,
        0,
    )
}
