/*
 * Saves files from a share into a target folder: it posts the share token, file ids and parent id
 * with the account token, fails on a non-success result, then waits on any returned server task.
 */
package com.eldeza.app.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun GuangYaApi.restoreShare(
    shareToken: String,
    parentId: String,
    accountToken: String,
    fileIds: List<String>
) = withContext(Dispatchers.IO) {
    val ids = JSONArray().also { arr ->
        fileIds.forEach { arr.put(it) }
    }
    val body = JSONObject()
        .put("accessToken", shareToken)
        .put("fileIds", ids)
        .put("parentId", parentId)
        .toString()
    val result = executeJson(businessRequest("https://api.guangyapan.com/userres/v1/restore_share", body, null, accountToken).build())
    ensureBusinessSuccess(result, "转存失败")
    val data = businessData(result)
    // If there is no data object or no taskId, the id is empty and the call returns without
    // waiting.
    val taskId = data?.optString("taskId").orEmpty()
    // The restore runs as a server task when a task id is returned
    if (taskId.isNotBlank()) waitTask(accountToken, taskId)
}
