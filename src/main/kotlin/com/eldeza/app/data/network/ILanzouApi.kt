/*
 * Calls the ilanzou API. Every request goes through call, which puts the appToken and any
 * parameters in the query string, POSTs a JSON body when one is given and otherwise sends a GET,
 * and throws ILanzouApiException unless the reply's code is 200. login returns the appToken that
 * the drive methods then pass in, while share reads pass no token. Listings are gathered by pages,
 * which asks for 60 entries at a time.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 蓝奏云优享版接口出错：[code] 是服务端的状态码（[ILanzouApi.TOKEN_EXPIRED] 表示登录过期）。 */
class ILanzouApiException(message: String, val code: Int = 0) : Exception(message)

/**
 * 蓝奏云优享版（ilanzou.com）：账号密码登录得到 appToken，网盘操作与容量都带 appToken；
 * 分享（www.ilanzou.com/s/<id>）凭分享 id 与提取码免登录读取与下载。成功的回复 code 为 200。
 */
class ILanzouApi(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {

    /** 登录，返回 (appToken, userId)；[uuid] 是本机的设备标识。 */
    suspend fun login(account: String, password: String, uuid: String): Pair<String, String> {
        // Sent without an appToken; a reply lacking "data" or "appToken" throws a JSONException,
        // not an ILanzouApiException.
        val data = call("unproved/login", null, JSONObject().put("loginName", account).put("loginPwd", password).put("uuid", uuid))
            .getJSONObject("data")
        return data.getString("appToken") to data.optString("userId")
    }

    suspend fun getNickname(token: String): String = call("proved/user/info", token).getJSONObject("data").optString("nickname")

    // Returns null when the reply has no "data" object.
    suspend fun getQuota(token: String): QuotaInfo? = call("proved/user/space", token).optJSONObject("data")?.let {
        QuotaInfo(totalBytes = it.getLong("totalSize"), usedBytes = it.getLong("usedSize"))
    }

    /** 文件夹 [folderId]（根为 "0"）下的全部文件与文件夹，按页取完。 */
    suspend fun listFiles(token: String, folderId: String): List<ShareFile> =
        pages { offset -> call("proved/record/file/list", token, query = mapOf("folderId" to folderId, "offset" to "$offset", "limit" to "$PAGE")) }
            .map { it.toShareFile(folderId) }

    suspend fun createFolder(token: String, parentId: String, name: String): String =
        call("proved/folder/add", token, JSONObject().put("parentId", parentId).put("folderName", name)).getJSONObject("data").getString("folderId")

    suspend fun rename(token: String, fileId: String, name: String) {
        call("proved/file/rename", token, JSONObject().put("fileId", fileId).put("fileName", name))
    }

    suspend fun move(token: String, fileIds: List<String>, targetId: String) {
        call("proved/file/move", token, JSONObject().put("fileIds", JSONArray(fileIds)).put("targetId", targetId))
    }

    suspend fun delete(token: String, fileIds: List<String>) {
        call("proved/file/delete", token, JSONObject().put("fileIds", JSONArray(fileIds)))
    }

    /** 建分享，返回 (链接, 提取码)。 */
    suspend fun share(token: String, fileIds: List<String>): Pair<String, String> {
        val data = call("proved/share/add", token, JSONObject().put("fileIds", JSONArray(fileIds))).getJSONObject("data")
        return data.getString("shareUrl") to data.optString("pwd")
    }

    suspend fun downloadUrl(token: String, fileId: String): String =
        call("proved/file/download", token, query = mapOf("fileId" to fileId)).getJSONObject("data").getString("url")

    /** 分享 [shareId] 的标题与 [folderId]（根为 "0"）下的文件；提取码不对时抛出服务端的说明。 */
    suspend fun listShare(shareId: String, code: String, folderId: String): Pair<String, List<ShareFile>> {
        // Overwritten by every page, so the title from the last page fetched is the one returned.
        var title = ""
        val files = pages { offset ->
            call("unproved/share/list", null, query = mapOf("shareId" to shareId, "code" to code, "folderId" to folderId, "offset" to "$offset", "limit" to "$PAGE"))
                .also { title = it.optString("title") }
        }
        return title to files.map { it.toShareFile(folderId) }
    }

    suspend fun shareDownloadUrl(shareId: String, code: String, fileId: String): String =
        call("unproved/share/download", null, query = mapOf("shareId" to shareId, "code" to code, "fileId" to fileId))
            .getJSONObject("data").getString("url")

    // Each offset is the number of entries collected so far, and paging stops when "list" is
    // missing or a page holds fewer than PAGE entries. With 130 entries the offsets are 0, 60 and
    // 120, and the third page of 10 ends it; with exactly 120 entries a third request returns an
    // empty list.
    private suspend fun pages(fetch: suspend (Int) -> JSONObject): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        while (true) {
            val list = fetch(all.size).optJSONArray("list") ?: break
            repeat(list.length()) { all += list.getJSONObject(it) }
            if (list.length() < PAGE) break
        }
        return all
    }

    // A fileType of 2 marks a folder, the time shown is the update time, and the folder being
    // listed becomes the parent id.
    private fun JSONObject.toShareFile(parent: String) = ShareFile(
        getString("fileId"), getString("fileName"), optLong("fileSize"), optInt("fileType") == 2, parent, createTime = optString("updTime"),
    )

    private suspend fun call(path: String, token: String?, body: JSONObject? = null, query: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) {
            val url = "$BASE/$path".toHttpUrl().newBuilder().apply {
                // The token travels as the appToken query parameter, not as a header.
                token?.let { addQueryParameter("appToken", it) }
                query.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()
            val req = Request.Builder().url(url)
                .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }.build()
            // A missing body throws NullPointerException and a non-JSON body throws JSONException;
            // neither is wrapped.
            clientProvider().newCall(req).execute().use { resp ->
                val json = JSONObject(resp.body!!.string())
                val code = json.optInt("code")
                // A missing code reads as 0 and fails too; the code is kept on the exception so
                // callers can compare it with TOKEN_EXPIRED.
                if (code != 200) throw ILanzouApiException(json.optString("msg", "请求失败（$code）"), code)
                json
            }
        }

    companion object {
        /** 服务端表示 appToken 已过期的状态码。 */
        const val TOKEN_EXPIRED = 401
        private const val BASE = "https://api.ilanzou.com"
        private const val PAGE = 60
    }
}
