/*
 * Creates a folder under parentId through an authenticated business request and returns the new
 * folder's id; a failed status or a missing data object raises an error.
 */
package com.eldeza.app.data.network

import org.json.JSONObject

internal suspend fun GuangYaApi.createDir(
    parentId: String,
    name: String,
    accessToken: String,
): String {
    val body = JSONObject()
        .put("parentId", parentId)
        .put("dirName", name)
        .put("failIfNameExist", true)
        .toString()
    val json = executeJson(
        businessRequest(
            "https://api.guangyapan.com/userres/v1/file/create_dir",
            body,
            null,
            accessToken,
        ).build(),
    )
    json.ensureSuccess("新建文件夹失败")
    val data = json.dataObject() ?: error("光鸭未创建文件夹，请检查是否存在同名文件")
    val fileId = firstNonBlank(data.optString("fileId"), data.optString("id"))
    // A blank id or a resType of "1" also counts as not created and raises the same error as
    // missing data.
    if (fileId.isBlank() || data.optString("resType") == "1") {
        error("光鸭未创建文件夹，请检查是否存在同名文件")
    }
    return fileId
}
