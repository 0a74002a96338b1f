/*
 * Fetches one page of up to 100 files from a share folder and returns the files with the next
 * cursor. The share access token goes in the body, not as a request token.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.ShareFile
import org.json.JSONObject

internal suspend fun GuangYaApi.listShareFiles(
    parentId: String,
    accessToken: String,
    cursor: String?,
): Pair<List<ShareFile>, String?> {
    val body = JSONObject()
        .put("parentId", parentId)
        .put("pageSize", 100)
        .put("orderBy", 0)
        .put("sortType", 0)
        .put("accessToken", accessToken)
        .apply {
            // A null or blank cursor is left out of the body.
            if (!cursor.isNullOrBlank()) {
                put("cursor", cursor)
            }
        }
        .toString()
    val json = executeJson(
        businessRequest(
            "https://api.guangyapan.com/userres/v1/get_share_page_files_list",
            body,
            null,
            null,
        ).build(),
    )
    json.ensureSuccess("获取分享文件列表失败")
    val dataJson = json.dataObject() ?: return emptyList<ShareFile>() to null
    val files = parseFileList(dataJson.fileArray())
    val hasMore = dataJson.optBoolean("hasMore", false)
    val nextCursor = dataJson.optString("cursor").takeIf { it.isNotBlank() }
    // The cursor is returned only when hasMore is true, so null tells the caller there are no
    // further pages.
    return files to if (hasMore) nextCursor else null
}
