/*
 * Wraps the 139 cloud drive web endpoints for listing, editing, sharing and downloading, returning
 * the same ShareFile and DownloadLink models as the other drive clients. Every call goes through
 * post, which sends a JSON body with a fixed client-info header and an optional Basic
 * Authorization header, and maps HTTP 401 or a reply with code 401 to C139ApiException carrying
 * EXPIRED. Other failures carry the server's message or the caller-supplied fallback text.
 * Listings page through pages using 1-based inclusive start and end numbers, merging folders and
 * files. Share operations identify a share by link id plus password, and only the save call
 * requires a login.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 139 云盘接口的业务错误，[code] 为服务端返回码（401 为登录失效）。 */
class C139ApiException(message: String, val code: Int = 0) : Exception(message)

/**
 * 139（移动）云盘网页接口（`yun.139.com/orchestration/...`）。凭据是网页 Cookie 里 `authorization`
 * 项的值（`Basic ...`），放在请求头 Authorization 里发送；分享接口不登录也可访问。
 */
class C139Api(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {

    // authorization may be null or blank for share endpoints, in which case no Authorization
    // header is sent at all.
    private suspend fun post(path: String, body: JSONObject, authorization: String?, msg: String): JSONObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url("$HOST$path")
                .header("x-yun-client-info", "||9|7.14.0|chrome|")
                .apply { if (!authorization.isNullOrBlank()) header("Authorization", basic(authorization)) }
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // An HTTP 401 is checked before isSuccessful so it always yields the EXPIRED text
            // rather than the caller's message.
            val json = clientProvider().newCall(request).execute().use { resp ->
                if (resp.code == 401) throw C139ApiException(EXPIRED, 401)
                if (!resp.isSuccessful) throw C139ApiException("$msg（HTTP ${resp.code}）", resp.code)
                // A non-JSON body makes the JSONObject constructor throw rather than produce a
                // C139ApiException.
                JSONObject(resp.body?.string().orEmpty())
            }
            // A reply with HTTP 2xx but success false is still a failure; a missing success field
            // counts as false.
            if (!json.optBoolean("success")) {
                // code arrives as a string, and a non-numeric or missing code becomes 0.
                val code = json.optString("code").toIntOrNull() ?: 0
                throw C139ApiException(if (code == 401) EXPIRED else json.optString("message").ifBlank { msg }, code)
            }
            // A missing data object becomes an empty one, so callers reading fields with opt get
            // empty strings or zeros instead of exceptions.
            json.optJSONObject("data") ?: JSONObject()
        }

    // The same JSON shape is read with catalog* keys for folders and content* keys for files, and
    // folders always get size 0; pdirFid is the listed parent, not a value from the entry.
    private fun JSONObject.toFile(folder: Boolean, parent: String) = ShareFile(
        fid = optString(if (folder) "catalogID" else "contentID"),
        fname = optString(if (folder) "catalogName" else "contentName"),
        fsize = if (folder) 0L else optLong("contentSize"),
        isdir = folder,
        pdirFid = parent,
        createTime = optString("updateTime"),
    )

    /** 一页目录与文件：catalogList 在前，contentList 在后；nodeCount 为总数。 */
    private suspend fun pages(parentId: String, fetch: suspend (Int, Int) -> JSONObject): List<ShareFile> {
        // Folders come before files within each page because catalogList is added first.
        val all = mutableListOf<ShareFile>()
        var start = 1
        while (true) {
            // Ranges are 1-based and inclusive, so with PAGE_SIZE 100 the first request asks for 1
            // to 100.
            val d = fetch(start, start + PAGE_SIZE - 1)
            val dirs = d.optJSONArray("catalogList") ?: JSONArray()
            val files = d.optJSONArray("contentList") ?: JSONArray()
            for (i in 0 until dirs.length()) all += dirs.getJSONObject(i).toFile(true, parentId)
            for (i in 0 until files.length()) all += files.getJSONObject(i).toFile(false, parentId)
            val got = dirs.length() + files.length()
            // Stops on an empty page or once the next start would pass nodeCount: with nodeCount
            // 250, pages return 100, 100 and 50 items and 201 + 50 = 251 > 250 ends it; a missing
            // nodeCount reads as 0 and stops after the first page.
            if (got == 0 || start + got > d.optInt("nodeCount")) return all
            start += got
        }
    }

    /** 容量：凭据是 authorization（不是整条 Cookie）；未登录或失效时抛出。 */
    suspend fun getQuota(credential: String): QuotaInfo? {
        val d = post("/orchestration/personalCloud/user/v1.0/getDiskInfo", JSONObject(), credential, "获取139云盘容量失败")
        // Used space is derived as diskSize minus freeDiskSize; missing fields read as 0.
        return QuotaInfo(totalBytes = d.optLong("diskSize"), usedBytes = d.optLong("diskSize") - d.optLong("freeDiskSize"))
    }

    suspend fun getNickname(authorization: String): String =
        post("/orchestration/personalCloud/user/v1.0/qryUserInfo", JSONObject(), authorization, "获取139云盘账号信息失败").optString("nickName")

    suspend fun getFileList(parentId: String, authorization: String): List<ShareFile> = pages(parentId) { start, end ->
        post(
            "/orchestration/personalCloud/catalog/v1.0/getDisk",
            JSONObject().put("catalogID", parentId).put("startNumber", start).put("endNumber", end),
            authorization,
            "获取文件列表失败",
        )
    }

    // Returns only the new folder's id, empty when the reply has none.
    suspend fun createFolder(parentId: String, name: String, authorization: String): String =
        post(
            "/orchestration/personalCloud/catalog/v1.0/createCatalogExt",
            JSONObject().put("parentCatalogID", parentId).put("newCatalogName", name),
            authorization,
            "新建文件夹失败",
        ).optString("catalogID")

    suspend fun rename(file: ShareFile, name: String, authorization: String) {
        // Folders and files use different endpoints and different id and name keys, chosen by
        // isdir.
        val body = if (file.isdir) JSONObject().put("catalogID", file.fid).put("catalogName", name)
        else JSONObject().put("contentID", file.fid).put("contentName", name)
        // Nothing is read from the reply; success is only the absence of an exception.
        post(if (file.isdir) "/orchestration/personalCloud/catalog/v1.0/updateCatalogInfo" else "/orchestration/personalCloud/content/v1.0/updateContentInfo", body, authorization, "重命名失败")
    }

    /** 批量任务：删除（taskType 2）或移动到 [target]（taskType 3）。 */
    private suspend fun batch(taskType: Int, files: List<ShareFile>, target: String?, authorization: String, msg: String) {
        // Folders and files are split into two id lists by isdir, and either list may be empty.
        val body = JSONObject().put("taskType", taskType)
            .put("catalogInfoList", JSONArray(files.filter { it.isdir }.map { it.fid }))
            .put("contentInfoList", JSONArray(files.filterNot { it.isdir }.map { it.fid }))
        // newCatalogID is only added for moves; deletes pass null.
        if (target != null) body.put("newCatalogID", target)
        post("/orchestration/personalCloud/batchOprTask/v1.0/createBatchOprTask", body, authorization, msg)
    }

    suspend fun deleteFiles(files: List<ShareFile>, authorization: String) = batch(2, files, null, authorization, "删除失败")

    suspend fun moveFiles(files: List<ShareFile>, targetId: String, authorization: String) = batch(3, files, targetId, authorization, "移动失败")

    /** 建分享，返回链接与提取码。 */
    suspend fun createShare(files: List<ShareFile>, pwd: String, authorization: String): String {
        // Folder ids go in caIDLst and file ids in coIDLst, mirroring the batch split.
        val d = post(
            "/orchestration/personalCloud-rebuild/outlink/v1.0/getOutLink",
            JSONObject().put("caIDLst", JSONArray(files.filter { it.isdir }.map { it.fid }))
                .put("coIDLst", JSONArray(files.filterNot { it.isdir }.map { it.fid })).put("passwd", pwd),
            authorization,
            "创建分享失败",
        )
        // The link and the extraction code the server reports are joined into one display string;
        // missing fields leave empty parts.
        return "${d.optString("linkUrl")} 提取码:${d.optString("passwd")}"
    }

    suspend fun getDownloadUrl(file: ShareFile, authorization: String): DownloadLink {
        // Only the content id is sent, and the name and size in the result come from the passed
        // file, not from the reply.
        val d = post("/orchestration/personalCloud/uploadAndDownload/v1.0/downloadRequest", JSONObject().put("contentID", file.fid), authorization, "获取下载地址失败")
        return DownloadLink(file.fid, file.fname, d.optString("downloadURL"), file.fsize)
    }

    /** 分享 [linkId] 中 [parentId]（根目录为 "root"）下的文件；提取码错误、分享失效时抛出服务端的说明。 */
    suspend fun getShareFiles(linkId: String, pwd: String, parentId: String): List<ShareFile> = pages(parentId) { start, end ->
        post(
            "/orchestration/personalCloud-rebuild/outlink/v1.0/getOutLinkInfo",
            JSONObject().put("linkID", linkId).put("passwd", pwd).put("pCaID", parentId).put("startNumber", start).put("endNumber", end),
            null,
            "分享不存在或已失效",
        )
    }

    /** 分享文件的下载地址，不转存；分享接口不要求登录。 */
    suspend fun getShareDownloadLink(linkId: String, pwd: String, file: ShareFile, authorization: String?): DownloadLink {
        // Same link and password pair as getShareFiles; the file is addressed by its content id in
        // coID.
        val d = post(
            "/orchestration/personalCloud-rebuild/outlink/v1.0/getContentDownloadUrl",
            JSONObject().put("linkID", linkId).put("passwd", pwd).put("coID", file.fid),
            authorization,
            "获取下载地址失败",
        )
        // The download URL is empty when the reply lacks downloadURL.
        return DownloadLink(file.fid, file.fname, d.optString("downloadURL"), file.fsize)
    }

    /** 把分享里的 [files] 转存到自己网盘的 [targetId] 目录。 */
    suspend fun saveShareFiles(linkId: String, pwd: String, files: List<ShareFile>, targetId: String, authorization: String) {
        // The reply body is ignored; an exception from post is the only failure signal.
        post(
            "/orchestration/personalCloud-rebuild/outlink/v1.0/saveToDisk",
            JSONObject().put("linkID", linkId).put("passwd", pwd).put("destCatalogID", targetId)
                .put("caIDLst", JSONArray(files.filter { it.isdir }.map { it.fid }))
                .put("coIDLst", JSONArray(files.filterNot { it.isdir }.map { it.fid })),
            authorization,
            "转存失败",
        )
    }

    companion object {
        /**
         * Base for every path passed to post.
         */
        const val HOST = "https://yun.139.com"
        const val ROOT = "root"
        /**
         * Also the span of each paged request, since the end number is start plus PAGE_SIZE minus
         * one.
         */
        const val PAGE_SIZE = 100
        const val EXPIRED = "139云盘登录已过期，请重新登录"

        /** 请求头用的 Authorization：没有 `Basic ` 前缀时补上。 */
        fun basic(authorization: String): String =
            if (authorization.startsWith("Basic ", true)) authorization else "Basic $authorization"
    }
}
