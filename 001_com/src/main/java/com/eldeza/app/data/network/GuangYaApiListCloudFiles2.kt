/*
 * Lists every file in a cloud folder by requesting pages of 100 until one of these happens: the
 * reported total is reached, a short page arrives without a total, a page is empty or lacks data,
 * or 1000 pages pass. Files are deduplicated by fid in arrival order, and a page that adds nothing
 * new raises an error.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.ShareFile
import org.json.JSONObject

internal suspend fun GuangYaApi.listCloudFiles(
    parentId: String,
    accessToken: String,
): List<ShareFile> {
    val result = mutableListOf<ShareFile>()
    val seen = linkedSetOf<String>()
    var page = 0
    val pageSize = 100
    repeat(1000) {
        val body = JSONObject()
            .put("parentId", parentId)
            .put("pageSize", pageSize)
            .put("orderBy", 0)
            .put("sortType", 0)
            .put("page", page)
            .toString()
        val json = executeJson(
            businessRequest(
                "https://api.guangyapan.com/userres/v1/file/get_file_list",
                body,
                null,
                accessToken,
            ).build(),
        )
        json.ensureSuccess("获取文件列表失败")
        val dataJson = json.dataObject() ?: return result
        val files = parseFileList(dataJson.fileArray())
        if (files.isEmpty()) return result
        var addedCount = 0
        for (file in files) {
            if (seen.add(file.fid)) {
                result.add(file)
                addedCount++
            }
        }
        // A page without any new file means the server keeps repeating pages
        if (addedCount == 0) {
            error("光鸭文件列表分页重复，请重试")
        }
        // The total may arrive as a string or a number. For example, a total of 250 stops after
        // page index 2, once 250 files are held. A total of 0 stops at the first page with fewer
        // than 100 files.
        val total = dataJson.optString("total").toLongOrNull() ?: dataJson.optLong("total", 0L)
        if (total > 0 && result.size >= total) return result
        if (total <= 0 && files.size < pageSize) return result
        page += 1
    }
    return result
}
