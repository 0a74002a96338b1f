/*
 * Calls 115's web endpoints with the login cookie and a fixed browser User-Agent. get and post
 * build the requests; call runs them on the IO dispatcher, rejects non-2xx statuses and replies
 * whose "state" is not true, and returns the JSON. Listings of both the own drive and shares go
 * through allPages, which collects pages until the reported count is reached. toShareFile turns
 * each entry into a ShareFile, with the directory being listed as its parent. errorMessage maps
 * known errno values from those failures to fixed messages.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 115 网盘网页接口（webapi.115.com、my.115.com）。凭证是网页登录后的 Cookie（UID、CID、SEID）。
 *
 * 列表给出的 [ShareFile]：文件夹的 `fid` 是目录号 cid，文件的 `fid` 是文件号；`fidToken` 是文件的
 * 提取码 pick code（取下载地址用），`pdirFid` 是所在目录号（根目录为 "0"）。接口以 `state` 表示
 * 成功与否，失败时 `error` 是提示语、`errno` 是错误码。
 */
class Pan115Api(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {

    /** 115 账号信息：用户号、昵称与绑定的邮箱（没有时为空串）。 */
    data class UserInfo(val userId: String, val nickname: String, val email: String)

    /** Cookie 有效时返回账号信息，登录失效返回 null。 */
    suspend fun fetchUserInfo(cookie: String): UserInfo? {
        /**
         * HTTP failures and cancellation are rethrown, while a reply whose state is false is read
         * as an expired cookie and gives null.
         */
        val json = try {
            call(get("https://my.115.com/?ct=ajax&ac=nav", cookie))
        } catch (e: IllegalStateException) {
            if (e is CancellationException || e.message?.startsWith("115 请求失败") == true) throw e
            return null
        }
        val data = json.getJSONObject("data")
        return UserInfo(data.optString("user_id"), data.optString("user_name"), data.optString("email"))
    }

    suspend fun fetchNickname(cookie: String): String? = fetchUserInfo(cookie)?.nickname

    suspend fun getQuota(cookie: String): QuotaInfo? {
        val space = call(get("$WEBAPI/files/index_info", cookie)).getJSONObject("data").getJSONObject("space_info")
        return QuotaInfo(
            totalBytes = space.getJSONObject("all_total").optLong("size"),
            usedBytes = space.getJSONObject("all_use").optLong("size"),
        )
    }

    /** 列出目录 [cid] 下的全部文件，按 [pageSize] 一页页取，直到取满接口给的总数。 */
    suspend fun listFiles(cid: String, cookie: String): List<ShareFile> = allPages { offset ->
        call(get("$WEBAPI/files?aid=1&cid=${enc(cid)}&offset=$offset&limit=$pageSize&show_dir=1&o=file_name&asc=1&format=json", cookie))
    }.map { it.toShareFile(cid) }

    suspend fun createFolder(parentCid: String, name: String, cookie: String): ShareFile {
        val json = call(post("$WEBAPI/files/add", cookie, "pid" to parentCid, "cname" to name))
        // The folder name falls back to the requested name when the reply lacks cname.
        return ShareFile(json.getString("cid"), json.optString("cname", name), 0, true, parentCid)
    }

    suspend fun rename(fid: String, newName: String, cookie: String) {
        // The file id is part of the form key, as files_new_name[<fid>].
        call(post("$WEBAPI/files/batch_rename", cookie, "files_new_name[$fid]" to newName))
    }

    suspend fun move(fids: Collection<String>, toCid: String, cookie: String) {
        // Ids are spread out as indexed fields, so ["a", "b"] becomes fid[0]=a and fid[1]=b.
        call(post("$WEBAPI/files/move", cookie, "pid" to toCid, *indexed("fid", fids)))
    }

    suspend fun delete(fids: Collection<String>, cookie: String) {
        call(post("$WEBAPI/rb/delete", cookie, *indexed("fid", fids)))
    }

    /** 建分享，返回带访问码的链接。 */
    suspend fun createShare(fids: Collection<String>, cookie: String): String {
        val data = call(post("$WEBAPI/share/send", cookie, "file_ids" to fids.joinToString(","), "ignore_warn" to "1")).getJSONObject("data")
        // The link carries the receive code as its password query parameter.
        return "${data.getString("share_url")}?password=${data.getString("receive_code")}"
    }

    /** 自己网盘里文件（按提取码 [pickCode]）的下载地址；下载时要带 [downloadHeaders]。 */
    suspend fun getDownloadLink(file: ShareFile, cookie: String): DownloadLink {
        // The download URL is requested by the pick code kept in fidToken, not by the file id.
        val json = call(get("$WEBAPI/files/download?pickcode=${enc(file.fidToken)}", cookie))
        return DownloadLink(file.fid, json.optString("file_name", file.fname), json.getString("file_url"), json.optLong("file_size", file.fsize))
    }

    /** 分享 [shareCode] 的标题，访问码 [receiveCode] 不对时抛出服务端的提示。 */
    suspend fun getShareTitle(shareCode: String, receiveCode: String, cookie: String): String {
        // Asks for a single entry from the share root only to read the title; a wrong receive code
        // fails inside call.
        val data = call(get(snapUrl(shareCode, receiveCode, "0", 0, 1), cookie)).getJSONObject("data")
        return data.optJSONObject("shareinfo")?.optString("share_title").orEmpty()
    }

    /** 列出分享里目录 [cid]（根目录为 "0"）下的文件。 */
    suspend fun listShareFiles(shareCode: String, receiveCode: String, cid: String, cookie: String): List<ShareFile> = allPages { offset ->
        call(get(snapUrl(shareCode, receiveCode, cid, offset, pageSize), cookie)).getJSONObject("data")
    }.map { it.toShareFile(cid) }

    /** 分享里文件的下载地址（不转存，要登录）。 */
    suspend fun getShareDownloadLink(shareCode: String, receiveCode: String, file: ShareFile, cookie: String): DownloadLink {
        val data = call(post("$WEBAPI/share/downurl", cookie, "share_code" to shareCode, "receive_code" to receiveCode, "file_id" to file.fid))
            .getJSONObject("data")
        return DownloadLink(file.fid, data.optString("file_name", file.fname), data.getJSONObject("url").getString("url"), data.optLong("file_size", file.fsize))
    }

    /** 把分享里的文件转存到自己网盘的目录 [toCid]。 */
    suspend fun receiveShare(shareCode: String, receiveCode: String, fids: Collection<String>, toCid: String, cookie: String) {
        call(post("$WEBAPI/share/receive", cookie, "share_code" to shareCode, "receive_code" to receiveCode, "file_id" to fids.joinToString(","), "cid" to toCid))
    }

    /** 每页条数。 */
    internal var pageSize = 115

    /** [fetch] 按偏移取一页，回答里 `data`（或 `list`）是本页、`count` 是总数。 */
    private suspend fun allPages(fetch: suspend (Int) -> JSONObject): List<JSONObject> {
        // The offset is the number of entries collected so far, and the loop stops on an empty
        // page or once the total reaches "count". With pageSize 115 and count 250, the offsets are
        // 0, 115 and 230. A missing count defaults to the collected size, so only one page is
        // taken.
        val all = mutableListOf<JSONObject>()
        while (true) {
            val page = fetch(all.size)
            // Entries are read from "list", else from a "data" array, else treated as none.
            val list = page.optJSONArray("list") ?: page.optJSONArray("data") ?: JSONArray()
            for (i in 0 until list.length()) all += list.getJSONObject(i)
            if (list.length() == 0 || all.size >= page.optInt("count", all.size)) break
        }
        return all
    }

    private fun snapUrl(shareCode: String, receiveCode: String, cid: String, offset: Int, limit: Int) =
        "$WEBAPI/share/snap?share_code=${enc(shareCode)}&receive_code=${enc(receiveCode)}&cid=${enc(cid)}&offset=$offset&limit=$limit"

    private fun indexed(name: String, values: Collection<String>) =
        values.mapIndexed { i, v -> "$name[$i]" to v }.toTypedArray()

    private fun get(url: String, cookie: String): Request =
        Request.Builder().url(url).header("Cookie", cookie).header("User-Agent", WEB_UA).build()

    private fun post(url: String, cookie: String, vararg fields: Pair<String, String>): Request {
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        return Request.Builder().url(url).header("Cookie", cookie).header("User-Agent", WEB_UA).post(form).build()
    }

    /** 发出请求、读 JSON；`state` 为 false 时抛出带提示语的异常。 */
    private suspend fun call(request: Request): JSONObject = withContext(Dispatchers.IO) {
        clientProvider().newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx status is thrown before parsing, and fetchUserInfo matches this message's
            // prefix to rethrow it.
            if (!resp.isSuccessful) throw IllegalStateException("115 请求失败（HTTP ${resp.code}）")
            val json = JSONObject(text)
            if (!json.optBoolean("state", false)) {
                // The error code is read from "errno", or from "errNo" when that is absent.
                throw IllegalStateException(errorMessage(json.optInt("errno", json.optInt("errNo")), json.optString("error")))
            }
            json
        }
    }

    private fun JSONObject.toShareFile(parent: String): ShareFile {
        // Entries without an "fid" key are folders, whose id is their cid.
        val isDir = !has("fid")
        // A numeric "t" is read as epoch seconds and formatted with BaiduApi.TIME_FORMAT; any
        // other text is kept as it is.
        return ShareFile(
            fid = if (isDir) optString("cid") else optString("fid"),
            fname = optString("n"),
            fsize = optLong("s"),
            isdir = isDir,
            pdirFid = parent,
            fidToken = optString("pc"),
            createTime = optString("t").toLongOrNull()?.let { BaiduApi.TIME_FORMAT.format(java.time.Instant.ofEpochSecond(it)) } ?: optString("t"),
        )
    }

    companion object {
        private const val WEBAPI = "https://webapi.115.com"
        private const val WEB_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36 115Browser/27.0.0"

        /** 下载 [DownloadLink.downloadUrl] 时要带的请求头。 */
        fun downloadHeaders(cookie: String) = mapOf("User-Agent" to WEB_UA, "Cookie" to cookie)

        /**
         * Form-encodes query values as UTF-8, so a space becomes "+".
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        /** 115 errno 的提示语；其余用服务端给的提示。 */
        fun errorMessage(errno: Int, serverMsg: String = ""): String = when (errno) {
            99, 990001 -> "115 登录已失效，请重新登录"
            4100012 -> "访问码错误"
            4100009, 4100010 -> "分享已取消或已过期"
            else -> serverMsg.ifBlank { "115 接口错误（errno $errno）" }
        }
    }
}
