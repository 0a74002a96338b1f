/*
 * Wraps the Baidu netdisk web endpoints for the user's own files and for password-protected
 * shares, turning JSON replies into ShareFile, QuotaInfo and DownloadLink values. Every request
 * goes through call, which runs on the IO dispatcher, rejects non-2xx replies and turns a non-zero
 * errno into an exception whose text comes from errorMessage. Each write fetches a fresh bdstoken
 * with an extra template-variable request before the real one. Share access is a two-step order:
 * verifyShare or shareInfo yields a randsk, and listShareFiles and transfer must then be given it
 * so withRandsk can add it to the cookie. Listings page through allPages until a page comes back
 * short.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 百度网盘网页接口（pan.baidu.com）。凭证是网页登录后的 Cookie（BDUSS、STOKEN 等）。
 *
 * 网盘里的文件以路径定位：列表给出的 [ShareFile] 中 `fid` 是 fs_id，`fidToken` 是完整路径，
 * `pdirFid` 是所在目录的路径（根目录为 "/"）。写操作（新建、改名、移动、删除、分享、转存）要带
 * 页面变量里的 bdstoken，每次现取。接口以 `errno` 表示结果，0 为成功，其余按 [errorMessage] 提示。
 */
class BaiduApi(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {

    /** 百度网盘的账号信息：昵称与用户号（uk）。 */
    data class UserInfo(val nickname: String, val uk: Long)

    /** 验证过提取码的分享：[randsk] 作为 BDCLND Cookie 随后续请求发出，[shareId]/[uk] 转存时要用。 */
    data class ShareInfo(val randsk: String, val shareId: Long, val uk: Long, val title: String)

    /** Cookie 有效时返回账号信息，登录失效返回 null。 */
    suspend fun getUserInfo(cookie: String): UserInfo? = runCatching {
        /**
         * Any failure here, whether network, errno, JSON or a missing "result" object, is
         * swallowed by runCatching and becomes null, which callers read as an expired login.
         */
        val r = templateVariables(cookie)
        UserInfo(r.optString("username"), r.optLong("uk"))
    }.getOrNull()

    suspend fun getQuota(cookie: String): QuotaInfo? {
        // Unlike getUserInfo this never returns null in practice: errors from call propagate as
        // exceptions.
        val json = call(get("$HOST/api/quota?checkfree=1&checkexpire=1", cookie))
        return QuotaInfo(totalBytes = json.optLong("total"), usedBytes = json.optLong("used"))
    }

    /** 列出 [dir] 下的全部文件，按 [pageSize] 一页页取到最后一页。 */
    suspend fun listFiles(dir: String, cookie: String): List<ShareFile> = allPages { page ->
        call(get("$HOST/api/list?dir=${enc(dir)}&page=$page&num=$pageSize&order=name&desc=0&web=1", cookie))
            .optJSONArray("list")
    }.map { it.toShareFile(dir) }

    suspend fun createFolder(parentDir: String, name: String, cookie: String): ShareFile {
        // The new folder's full path is built from the parent, e.g. parent "/" and name "a" give
        // "/a".
        val path = childPath(parentDir, name)
        // block_list is sent as an empty JSON array and isdir as "1", which marks the commit as a
        // folder with no content blocks.
        val json = call(post("$HOST/api/create?a=commit&bdstoken=${bdstoken(cookie)}", cookie, "path" to path, "isdir" to "1", "block_list" to "[]"))
        // The server's returned path is preferred because it may differ from the requested one;
        // the locally built path is only the fallback when "path" is absent.
        return ShareFile(json.optLong("fs_id").toString(), name, 0, true, parentDir, json.optString("path", path))
    }

    suspend fun rename(file: ShareFile, newName: String, cookie: String) {
        // Renames are addressed by full path (fidToken), not by fs_id.
        fileManager("rename", JSONArray().put(JSONObject().put("path", file.fidToken).put("newname", newName)), cookie)
    }

    suspend fun move(files: Collection<ShareFile>, destDir: String, cookie: String) {
        val list = JSONArray()
        // newname keeps each file's current name, so a move never renames.
        files.forEach { list.put(JSONObject().put("path", it.fidToken).put("dest", destDir).put("newname", it.fname)) }
        fileManager("move", list, cookie)
    }

    suspend fun delete(paths: Collection<String>, cookie: String) {
        // Here the file list is a plain JSON array of path strings, unlike rename and move, which
        // send objects.
        fileManager("delete", JSONArray(paths), cookie)
    }

    /** 建分享，返回带提取码的链接。[password] 为 4 位提取码，[periodDays] 为 0 时永久有效。 */
    suspend fun createShare(files: Collection<ShareFile>, password: String, periodDays: Int, cookie: String): String {
        // fid_list needs numeric fs_ids, so a fid that is not a decimal number makes toLong throw
        // before any request is sent.
        val json = call(
            post(
                "$HOST/share/set?channel=chunlei&bdstoken=${bdstoken(cookie)}", cookie,
                "fid_list" to JSONArray(files.map { it.fid.toLong() }).toString(),
                "schannel" to "4", "channel_list" to "[]", "period" to periodDays.toString(), "pwd" to password,
            ),
        )
        // The extraction code is appended as a pwd query parameter so the returned link opens
        // without asking for it; getString throws if the reply has no "link".
        return "${json.getString("link")}?pwd=$password"
    }

    /** 自己网盘里文件的下载地址；下载时要带 [downloadHeaders]。 */
    suspend fun getDownloadLink(file: ShareFile, cookie: String): DownloadLink {
        // fsids is a JSON array of one id, URL-encoded, e.g. fid 123 is sent as the encoded form
        // of "[123]"; dlink=1 asks for the download address in each entry.
        val json = call(get("$HOST/rest/2.0/xpan/multimedia?method=filemetas&dlink=1&fsids=${enc("[${file.fid}]")}", cookie))
        // An errno-0 reply whose list is empty or missing is treated as a deleted file.
        val item = json.optJSONArray("list")?.optJSONObject(0) ?: throw IllegalStateException("百度网盘：文件不存在")
        // Name and size from the server win, with the listing's values only as fallbacks; dlink
        // itself is required and getString throws without it.
        return DownloadLink(file.fid, item.optString("server_filename", file.fname), item.getString("dlink"), item.optLong("size", file.fsize))
    }

    /** 验证分享 [surl]（链接 /s/1 之后的部分）的提取码，取得访问凭据并读出分享号与分享者。 */
    suspend fun verifyShare(surl: String, password: String, cookie: String): ShareInfo {
        // This request is built by hand rather than through post so it can carry a Referer
        // pointing at the share's init page; it sends no User-Agent, and vcode fields go empty.
        val verify = call(
            Request.Builder().url("$HOST/share/verify?surl=${enc(surl)}&web=1")
                .header("Cookie", cookie).header("Referer", "$HOST/share/init?surl=$surl")
                .post(FormBody.Builder().add("pwd", password).add("vcode", "").add("vcode_str", "").build()).build(),
        )
        // The randsk from the verify reply is immediately used to read the share root, so one call
        // yields the complete ShareInfo.
        return shareInfo(surl, verify.getString("randsk"), cookie)
    }

    /** 用访问凭据 [randsk] 读出分享 [surl] 的分享号、分享者与标题（取自分享根目录）。 */
    suspend fun shareInfo(surl: String, randsk: String, cookie: String): ShareInfo {
        // Only the first page of the share root is read; dir "" makes shareListUrl set root=1.
        val root = call(get(shareListUrl(surl, "", 1), withRandsk(cookie, randsk)))
        val first = root.optJSONArray("list")?.optJSONObject(0)
        // When the share has no title, the first root entry's filename stands in, and an empty
        // root gives an empty title.
        return ShareInfo(randsk, root.optLong("share_id"), root.optLong("uk"), root.optString("title").ifBlank { first?.optString("server_filename").orEmpty() })
    }

    /** 列出分享里 [dir] 下的文件；[dir] 为空串时是分享根目录。 */
    suspend fun listShareFiles(surl: String, dir: String, randsk: String, cookie: String): List<ShareFile> = allPages { page ->
        call(get(shareListUrl(surl, dir, page), withRandsk(cookie, randsk))).optJSONArray("list")
    }.map { it.toShareFile(dir) }

    /** 把分享里的文件转存到自己网盘的 [destDir]，返回转存后各文件在自己网盘里的样子。 */
    suspend fun transfer(share: ShareInfo, files: Collection<ShareFile>, destDir: String, cookie: String): List<ShareFile> {
        val json = call(
            post(
                "$HOST/share/transfer?shareid=${share.shareId}&from=${share.uk}&bdstoken=${bdstoken(cookie)}&web=1",
                withRandsk(cookie, share.randsk),
                "fsidlist" to JSONArray(files.map { it.fid.toLong() }).toString(), "path" to destDir,
            ),
        )
        // A missing extra.list is treated as an empty array so every file falls back to locally
        // derived values below.
        val saved = json.optJSONObject("extra")?.optJSONArray("list") ?: JSONArray()
        // Results are matched to inputs by position: the i-th saved entry describes the i-th
        // requested file.
        return files.mapIndexed { i, f ->
            val to = saved.optJSONObject(i)
            // When there is no i-th entry the original fid is kept and the path is rebuilt as
            // destDir plus the file name.
            f.copy(fid = to?.optLong("to_fs_id")?.toString() ?: f.fid, pdirFid = destDir, fidToken = to?.optString("to") ?: childPath(destDir, f.fname))
        }
    }

    /** 每页条数；列表一页满了才取下一页。 */
    internal var pageSize = 1000

    // Stops on a null page or on a page shorter than pageSize; with pageSize 1000, 2500 entries
    // take pages 1, 2 and 3 (500 items), while exactly 1000 entries need a second request that
    // comes back empty or null.
    private suspend fun allPages(fetch: suspend (Int) -> JSONArray?): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            val list = fetch(page) ?: break
            for (i in 0 until list.length()) all += list.getJSONObject(i)
            if (list.length() < pageSize) break
            page++
        }
        return all
    }

    // root is 1 only for the empty dir, which is how the share root is requested; a non-empty dir
    // gets root=0.
    private fun shareListUrl(surl: String, dir: String, page: Int) =
        "$HOST/share/list?shorturl=${enc(surl)}&dir=${enc(dir)}&root=${if (dir.isEmpty()) 1 else 0}&page=$page&num=$pageSize&order=name&web=5"

    private suspend fun fileManager(opera: String, list: JSONArray, cookie: String) {
        // The file list is sent as a JSON string in the form field filelist, and bdstoken is
        // fetched anew for each call.
        call(post("$HOST/api/filemanager?opera=$opera&async=0&onnest=fail&bdstoken=${bdstoken(cookie)}", cookie, "filelist" to list.toString()))
    }

    // Asks only for bdstoken, uk and username; a reply without a "result" object makes
    // getJSONObject throw.
    private suspend fun templateVariables(cookie: String): JSONObject =
        call(get("$HOST/api/gettemplatevariable?fields=${enc("[\"bdstoken\",\"uk\",\"username\"]")}", cookie)).getJSONObject("result")

    // Costs one extra request and throws if the template variables lack a bdstoken.
    private suspend fun bdstoken(cookie: String): String = templateVariables(cookie).getString("bdstoken")

    private fun get(url: String, cookie: String): Request =
        Request.Builder().url(url).header("Cookie", cookie).header("User-Agent", WEB_UA).build()

    private fun post(url: String, cookie: String, vararg fields: Pair<String, String>): Request {
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        return Request.Builder().url(url).header("Cookie", cookie).header("User-Agent", WEB_UA).post(form).build()
    }

    /** 发出请求、读 JSON；errno 不为 0 时抛出带提示语的异常。 */
    private suspend fun call(request: Request): JSONObject = withContext(Dispatchers.IO) {
        // The client is obtained from clientProvider on every call rather than cached, so a
        // replaced client takes effect on the next request.
        clientProvider().newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before the status check, but on an HTTP failure it is discarded and
            // only the code is reported.
            if (!resp.isSuccessful) throw IllegalStateException("百度网盘请求失败（HTTP ${resp.code}）")
            // A non-JSON body makes the JSONObject constructor throw, so HTML error pages surface
            // as JSON exceptions.
            val json = JSONObject(text)
            // A reply without errno counts as success, since the default is 0.
            val errno = json.optInt("errno", 0)
            // show_msg from the server is only used for errnos that errorMessage does not map
            // itself.
            if (errno != 0) throw IllegalStateException(errorMessage(errno, json.optString("show_msg")))
            json
        }
    }

    // pdirFid is the directory that was listed, not a value from the entry; a missing or zero
    // server_mtime gives an empty createTime, otherwise the seconds are formatted in the local
    // zone.
    private fun JSONObject.toShareFile(dir: String) = ShareFile(
        fid = optLong("fs_id").toString(),
        fname = optString("server_filename"),
        fsize = optLong("size"),
        isdir = optInt("isdir") == 1,
        pdirFid = dir,
        fidToken = optString("path"),
        createTime = optLong("server_mtime").takeIf { it > 0 }?.let { TIME_FORMAT.format(java.time.Instant.ofEpochSecond(it)) }.orEmpty(),
    )

    companion object {
        private const val HOST = "https://pan.baidu.com"

        /** 列表里的修改时间（接口给秒数）按本地时区显示。 */
        internal val TIME_FORMAT: java.time.format.DateTimeFormatter =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(java.time.ZoneId.systemDefault())

        /** 接口给的毫秒数、ISO 8601 时间（带时区）同样按本地时区显示；ISO 认不出时原样返回。 */
        internal fun millisTime(millis: Long): String = if (millis > 0) TIME_FORMAT.format(java.time.Instant.ofEpochMilli(millis)) else ""

        // OffsetDateTime.parse needs an explicit offset, so text without one fails to parse and is
        // returned as given.
        internal fun isoTime(text: String): String = runCatching { TIME_FORMAT.format(java.time.OffsetDateTime.parse(text)) }.getOrDefault(text)

        /** 百度网盘下载地址要求的 User-Agent。 */
        const val DOWNLOAD_UA = "pan.baidu.com"
        private const val WEB_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36"

        /** 下载 [DownloadLink.downloadUrl] 时要带的请求头。 */
        fun downloadHeaders(cookie: String) = mapOf("User-Agent" to DOWNLOAD_UA, "Cookie" to cookie)

        // Trailing slashes on dir are dropped before joining, so "/" with "a" gives "/a" and
        // "/docs/" with "a" gives "/docs/a".
        fun childPath(dir: String, name: String) = dir.trimEnd('/') + "/" + name

        // Encodes as form data in UTF-8, so spaces become "+".
        private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

        // Joins the cookie and the share credential with "; ", e.g. "BDUSS=a; " and randsk x give
        // "BDUSS=a; BDCLND=x"; an empty cookie is filtered out, leaving just "BDCLND=x".
        private fun withRandsk(cookie: String, randsk: String) =
            listOf(cookie.trim().trimEnd(';'), "BDCLND=$randsk").filter { it.isNotEmpty() }.joinToString("; ")

        /** 百度网盘 errno 的提示语。 */
        fun errorMessage(errno: Int, serverMsg: String = ""): String = when (errno) {
            -6, -4, 9019 -> "百度网盘登录已失效，请重新登录"
            -9 -> "提取码错误"
            -12 -> "请输入提取码"
            -62 -> "需要输入验证码，请稍后重试"
            // Several distinct errnos share one message, so callers cannot tell these cases apart
            // from the text.
            105, 115, 145, -21 -> "分享链接不存在或已失效"
            -8, 12 -> "目标目录已有同名文件"
            -7 -> "文件名不合法"
            // For unmapped errnos the server's show_msg is used if non-blank, otherwise a generic
            // text with the number, e.g. errno 999 with no message reads as an interface error
            // carrying 999.
            31066, -3 -> "文件不存在"
            else -> serverMsg.ifBlank { "百度网盘接口错误（errno $errno）" }
        }
    }
}
