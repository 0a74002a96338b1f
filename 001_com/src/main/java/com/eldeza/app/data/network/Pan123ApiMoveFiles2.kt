/*
 * Moves the listed files under a new parent folder with one authenticated POST, then passes the
 * reply to checkResponse.
 */
package com.eldeza.app.data.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * An ID that does not parse as a Long, including the target parent, is sent as 0 rather than
 * rejected.
 */
internal suspend fun Pan123Api.moveFiles2(fileIds: List<String>, toParentFileId: String, token: String) {
    val response = postAuth(
        "https://yun.123pan.cn/b/api/file/mod_pid",
        "/b/api/file/mod_pid",
        JSONObject()
            .put("fileIdList", JSONArray().apply { fileIds.forEach { fileId -> put(JSONObject().put("FileId", fileId.toLongOrNull() ?: 0L)) } })
            .put("parentFileId", toParentFileId.toLongOrNull() ?: 0L)
            .put("event", "fileMove")
            .put("operatePlace", 1)
            .put("RequestSource", JSONObject.NULL)
            .toString(),
        token,
    )
    checkResponse(response, "移动失败")
}
