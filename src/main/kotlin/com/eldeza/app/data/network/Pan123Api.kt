/*
 * Wraps the 123 cloud drive web endpoints under HOST as suspend functions that take a Bearer token
 * and return parsed models. Each call is built by request, then sent by call, which runs on
 * Dispatchers.IO, maps HTTP failures to Pan123ApiException and parses the body. data or
 * checkResponse then rejects any business code other than 0. Listings are drained page by page
 * through pages, and each row becomes a ShareFile via toFile. toFile packs S3KeyFlag and Etag into
 * fidToken, and the download calls split them back with downloadTokens.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 123 云盘分享不可访问（访客下载未开放、分享失效等），[message] 说明原因。 */
class Pan123ShareUnavailable(message: String) : Exception(message)

/** 123 云盘接口的业务错误，[code] 为服务端返回码（401 为登录失效）。 */
class Pan123ApiException(message: String, val code: Int = 0) : Exception(message)

/** 123 云盘账号信息。 */
data class Pan123User(val nickname: String, val account: String, val quota: QuotaInfo)

/**
 * 123 云盘网页接口（`yun.123pan.cn/b/api/...`），凭据是网页登录后存储里的 Bearer token。
 * 文件的 [ShareFile.fidToken] 为 `S3KeyFlag|Etag`，取下载地址时用。
 */
class Pan123Api(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {

    // Asks clientProvider on every request, so whatever client the provider returns at that moment
    // is the one used; no client is kept here.
    internal fun httpClient(): OkHttpClient = clientProvider()

    // Shared by postAuth for every JSON POST body.
    internal val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /** 文件的 (S3KeyFlag, Etag)，由列表给出的 fidToken 拆出。 */
    internal fun downloadTokens(fidToken: String): Pair<String, String> =
        fidToken.substringBefore('|') to fidToken.substringAfter('|', "")

    // Every request gets the web platform headers. Authorization is added only for a non-blank
    // token, so a null or blank token, as share listing allows, goes out as a guest request. For
    // example, token "abc" becomes "Bearer abc".
    private fun request(url: String, token: String?): Request.Builder = Request.Builder().url(url)
        .header("platform", "web")
        .header("App-Version", "3")
        .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }

    // The body is read inside use, so the response is closed before returning. The HTTP 401 check
    // comes before the generic failure, so an expired login always surfaces as EXPIRED with code
    // 401.
    private suspend fun call(request: Request, path: String): JSONObject = withContext(Dispatchers.IO) {
        httpClient().newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 401) throw Pan123ApiException(EXPIRED, 401)
            if (!resp.isSuccessful) throw Pan123ApiException("123云盘请求失败（$path HTTP ${resp.code}）", resp.code)
            // A 2xx body that is not JSON makes JSONObject throw its own JSONException, which is
            // not wrapped here.
            JSONObject(text)
        }
    }

    // Takes a full URL, so callers in the module can reach any host with the same headers; path is
    // used only in error text.
    internal suspend fun postAuth(url: String, path: String, body: String, token: String): JSONObject =
        call(request(url, token).post(body.toRequestBody(jsonMediaType)).build(), path)

    // Each query value is turned into text and percent-encoded by addQueryParameter, in map
    // insertion order. For example, parentFileId "0" with Page 2 adds parentFileId=0&Page=2.
    private suspend fun getAuth(path: String, query: Map<String, Any>, token: String?): JSONObject {
        val url = "$HOST$path".toHttpUrl().newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v.toString()) } }.build()
        return call(request(url.toString(), token).get().build(), path)
    }

    private suspend fun post(path: String, body: JSONObject, token: String): JSONObject =
        postAuth("$HOST$path", path, body.toString(), token)

    /** code 不为 0 时抛出：401 为登录失效，其余用服务端的 message，没有时用 [msg]。 */
    internal fun checkResponse(resp: JSONObject, msg: String) {
        // A missing code reads as -1, so a response without a code field counts as a failure,
        // never as success.
        val code = resp.optInt("code", -1)
        if (code == 0) return
        // A business 401 inside an HTTP 200 reply is reported the same way as an HTTP 401 in call.
        if (code == 401) throw Pan123ApiException(EXPIRED, 401)
        // A blank or missing server message falls back to msg, and the server code is kept on the
        // exception.
        throw Pan123ApiException(resp.optString("message").ifBlank { msg }, code)
    }

    // Validates first, then returns data or an empty object, so callers read fields with opt
    // defaults and no null checks.
    private fun JSONObject.data(msg: String): JSONObject { checkResponse(this, msg); return optJSONObject("data") ?: JSONObject() }

    // Ids are read with optLong and turned into text, so a missing FileId becomes "0". Type 1
    // marks a folder. fidToken joins the two keys with '|': flag "a" and etag "b" give "a|b", and
    // both missing give "|".
    private fun JSONObject.toFile(idKey: String = "FileId") = ShareFile(
        fid = optLong(idKey).toString(),
        fname = optString("FileName"),
        fsize = optLong("Size"),
        isdir = optInt("Type") == 1,
        pdirFid = optLong("ParentFileId").toString(),
        fidToken = "${optString("S3KeyFlag")}|${optString("Etag")}",
        createTime = optString("CreateAt"),
    )

    /** 取全部分页：每页 [PAGE_SIZE] 条，Next 为 "-1" 时结束。 */
    private suspend fun pages(fetch: suspend (Int) -> JSONObject): List<ShareFile> {
        val all = mutableListOf<ShareFile>()
        var page = 1
        while (true) {
            val data = fetch(page)
            val list = data.optJSONArray("InfoList") ?: JSONArray()
            for (i in 0 until list.length()) all += list.getJSONObject(i).toFile()
            // Stops when Next is missing or "-1", or when a page is empty, so a reply that keeps
            // sending Next with no rows still ends. For example, pages of 100, 100 and 37 rows,
            // the last with Next "-1", return 237 files after three fetches.
            if (data.optString("Next", "-1") == "-1" || list.length() == 0) return all
            page++
        }
    }

    suspend fun getUserInfo(token: String): Pan123User {
        // Nickname, Passport, and the SpacePermanent and SpaceUsed byte counts all come from the
        // same data object.
        val d = getAuth("/b/api/user/info", emptyMap(), token).data("获取123云盘账号信息失败")
        return Pan123User(
            nickname = d.optString("Nickname"),
            account = d.optString("Passport"),
            quota = QuotaInfo(totalBytes = d.optLong("SpacePermanent"), usedBytes = d.optLong("SpaceUsed")),
        )
    }

    // Makes a full user-info request; failures throw rather than produce null.
    suspend fun getQuota(token: String): QuotaInfo? = getUserInfo(token).quota

    // parentId is sent as text, and each page is checked with data before pages reads InfoList.
    suspend fun getFileList(parentId: String, token: String): List<ShareFile> = pages { page ->
        getAuth(
            "/b/api/file/list/new",
            mapOf("driveId" to 0, "limit" to PAGE_SIZE, "parentFileId" to parentId, "Page" to page, "trashed" to false),
            token,
        ).data("获取文件列表失败")
    }

    // The folder is requested from the upload endpoint with type 1 and size 0. A parentId that is
    // not a number is sent as 0. Returns data.Info.FileId as text, or an empty string when Info is
    // absent.
    suspend fun createFolder(parentId: String, name: String, token: String): String =
        post(
            "/b/api/file/upload_request",
            JSONObject().put("driveId", 0).put("fileName", name).put("parentFileId", parentId.toLongOrNull() ?: 0L)
                .put("type", 1).put("size", 0).put("etag", "").put("duplicate", 1),
            token,
        ).data("新建文件夹失败").optJSONObject("Info")?.optLong("FileId")?.toString().orEmpty()

    suspend fun rename(fileId: String, name: String, token: String) {
        // A non-numeric fileId is sent as 0. Only the code is checked; no data is read.
        checkResponse(post("/b/api/file/rename", JSONObject().put("driveId", 0).put("fileId", fileId.toLongOrNull() ?: 0L).put("fileName", name), token), "重命名失败")
    }

    suspend fun deleteFiles(fileIds: List<String>, token: String) {
        // Each id becomes its own FileId object, and non-numeric ids become 0.
        val list = JSONArray().apply { fileIds.forEach { put(JSONObject().put("FileId", it.toLongOrNull() ?: 0L)) } }
        checkResponse(post("/b/api/file/trash", JSONObject().put("driveId", 0).put("fileTrashInfoList", list).put("operation", true), token), "删除失败")
    }

    // Passes the arguments unchanged to moveFiles2.
    suspend fun moveFiles(fileIds: List<String>, toParentFileId: String, token: String) = moveFiles2(fileIds, toParentFileId, token)

    /** 建分享，返回分享链接（带提取码时附在链接后）。 */
    suspend fun createShare(fileIds: List<String>, name: String, pwd: String, token: String): String {
        // The ids are joined into one comma string; for example ["1","2"] becomes "1,2".
        val d = post(
            "/b/api/share/create",
            JSONObject().put("driveId", 0).put("shareName", name).put("fileIdList", fileIds.joinToString(","))
                .put("sharePwd", pwd).put("expiration", "2099-12-12T08:00:00+08:00"),
            token,
        ).data("创建分享失败")
        // The link uses the www host with ShareKey, not HOST. A missing ShareKey leaves the path
        // empty.
        val link = "https://www.123pan.com/s/${d.optString("ShareKey")}"
        // With pwd "ab12" the result is the link, a space, then 提取码:ab12.
        return if (pwd.isBlank()) link else "$link 提取码:$pwd"
    }

    suspend fun getDownloadUrl(file: ShareFile, token: String): DownloadLink {
        // A fidToken without '|' yields the whole token as the flag and an empty etag.
        val (flag, etag) = downloadTokens(file.fidToken)
        val d = post(
            "/b/api/file/download_info",
            JSONObject().put("driveId", 0).put("fileId", file.fid.toLongOrNull() ?: 0L).put("fileName", file.fname)
                .put("S3keyFlag", flag).put("etag", etag).put("size", file.fsize).put("type", 0),
            token,
        ).data("获取下载地址失败")
        // optString yields an empty URL when DownloadUrl is absent, rather than an error.
        return DownloadLink(file.fid, file.fname, d.optString("DownloadUrl"), file.fsize)
    }

    /** 列出分享 [shareKey] 中 [parentId] 下的文件；提取码错误、分享失效时抛出服务端的说明。 */
    suspend fun getShareFiles(shareKey: String, pwd: String, parentId: String, token: String?): List<ShareFile> = pages { page ->
        getAuth(
            "/b/api/share/get",
            mapOf("limit" to PAGE_SIZE, "next" to 1, "shareKey" to shareKey, "SharePwd" to pwd, "ParentFileId" to parentId, "Page" to page),
            token,
        ).data("分享不存在或已失效")
    }

    /** 登录后取分享文件的下载地址（不转存）。 */
    suspend fun getShareDownloadLink(shareKey: String, pwd: String, file: ShareFile, token: String): DownloadLink {
        // Uses the same split as getDownloadUrl. This endpoint takes capitalized field names and
        // returns the URL as DownloadURL.
        val (flag, etag) = downloadTokens(file.fidToken)
        val d = post(
            "/b/api/share/download/info",
            JSONObject().put("ShareKey", shareKey).put("SharePwd", pwd).put("FileID", file.fid.toLongOrNull() ?: 0L)
                .put("S3keyFlag", flag).put("Size", file.fsize).put("Etag", etag),
            token,
        ).data("获取下载地址失败")
        return DownloadLink(file.fid, file.fname, d.optString("DownloadURL"), file.fsize)
    }

    /** 免登录取分享文件的下载地址（访客）。 */
    suspend fun getPublicShareDownloadLink(file: ShareFile, shareKey: String): DownloadLink =
        withContext(Dispatchers.IO) { getPublicShareDownloadLink2(file, shareKey) }

    /** 把分享里的 [files] 转存到自己网盘的 [targetId] 目录。 */
    suspend fun saveShareFiles(shareKey: String, pwd: String, files: List<ShareFile>, targetId: String, token: String) {
        val list = JSONArray().apply {
            // Each entry carries the numeric id, type 1 for folders and 0 for files, and the size.
            // Non-numeric ids, and a non-numeric targetId, are sent as 0.
            files.forEach { put(JSONObject().put("fileId", it.fid.toLongOrNull() ?: 0L).put("type", if (it.isdir) 1 else 0).put("size", it.fsize)) }
        }
        // Only the response code is checked, so returning means the copy request was accepted.
        // This method does not wait for the copy to finish.
        checkResponse(
            post("/b/api/file/copy/async", JSONObject().put("fileList", list).put("shareKey", shareKey).put("sharePwd", pwd).put("targetFileId", targetId.toLongOrNull() ?: 0L), token),
            "转存失败",
        )
    }

    companion object {
        const val HOST = "https://yun.123pan.cn"
        const val ROOT = "0"
        /**
         * The limit sent on each page request by getFileList and getShareFiles.
         */
        const val PAGE_SIZE = 100
        /**
         * Message shared by HTTP 401 in call and business 401 in checkResponse.
         */
        const val EXPIRED = "123云盘登录已过期，请先登录123云盘"
    }
}
