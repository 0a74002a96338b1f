/*
 * Drives Lanzou by reading HTML pages and posting forms: page fetches a page as text, post sends a
 * form with a Referer and parses the JSON reply, and task wraps post for the account's
 * doupload.php operations. login yields the cookie, fetchLoginParams uses it to read uid and vei
 * from the account page, and the resulting LanzouCreds feed every drive operation. Share reading
 * needs no cookie: it reads the share page's folder links and AJAX parameters, then pages through
 * the file list. fileDownloadUrl follows the same read-then-post path for a single file.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.LanzouCreds
import com.talnoro.core.LanzouBrowserLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 蓝奏云接口出错；[message] 是服务端给的说明。 */
class LanzouApiException(message: String) : Exception(message)

/**
 * 蓝奏云（pc.woozooo.com）：账号页与 doupload.php 的网盘操作都以 Cookie 登录；分享页（*.lanzou?.com）
 * 不需登录，文件的下载地址是文件页里「普通下载」的链接（lanrar.com / lanzouc.com 的 /file/ 地址）。
 * 蓝奏云没有容量接口。
 */
class LanzouApi(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {

    /** 用账号密码登录，返回登录后的 Cookie。 */
    suspend fun login(account: String, password: String): String = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().add("task", "3").add("uid", account).add("pwd", password).build()
        clientProvider().newCall(Request.Builder().url("$ACCOUNT_HOST/mlogin.php").post(body).build()).execute().use { resp ->
            val json = JSONObject(resp.body!!.string())
            if (json.optInt("zt") != 1) throw LanzouApiException(json.optString("info", "登录失败"))
            // Keeps only the name=value part of each Set-Cookie header: "a=1; path=/" and "b=2;
            // HttpOnly" give "a=1; b=2".
            resp.headers("Set-Cookie").joinToString("; ") { it.substringBefore(';') }
        }
    }

    /** 账号页里的 uid 与 vei（网盘操作都要带）；Cookie 无效（跳回登录页）时为 null。 */
    internal suspend fun fetchLoginParams(cookie: String): LanzouCreds? {
        val page = page("$ACCOUNT_HOST/mydisk.php", cookie)
        // If either uid or vei is missing from the page, the cookie is treated as invalid and null
        // is returned.
        val uid = Regex("""doupload\.php\?uid=(\d+)""").find(page)?.groupValues?.get(1) ?: return null
        val vei = Regex("""name="vei" value="([^"]+)"""").find(page)?.groupValues?.get(1) ?: return null
        return LanzouCreds(cookie, uid, vei)
    }

    /** 账号页上显示的昵称。 */
    suspend fun fetchNickname(cookie: String): String? =
        Regex("""class="user-name">([^<]*)<""").find(page("$ACCOUNT_HOST/mydisk.php", cookie))?.groupValues?.get(1)

    /** 列出文件夹 [folderId]（根为 -1）：先子文件夹，再按页取全部文件。 */
    internal suspend fun listFolder(creds: LanzouCreds, folderId: String): List<ShareFile> {
        // Subfolders arrive in one reply; files are fetched page by page below.
        val folders = task(creds, 47, "folder_id" to folderId).optJSONArray("text").objects().map {
            ShareFile(it.getString("fol_id"), it.getString("name"), 0, true, folderId)
        }
        val files = mutableListOf<ShareFile>()
        var page = 1
        while (true) {
            // pg starts at 1, and the loop ends on the first empty page.
            val batch = task(creds, 5, "folder_id" to folderId, "pg" to "${page++}").optJSONArray("text").objects()
            if (batch.isEmpty()) break
            batch.mapTo(files) {
                ShareFile(it.getString("id"), it.getString("name_all"), parseSize(it.optString("size")), false, folderId, createTime = it.optString("time"))
            }
        }
        // Subfolders come before files in the result.
        return folders + files
    }

    internal suspend fun createFolder(creds: LanzouCreds, parentId: String, name: String): String =
        task(creds, 2, "parent_id" to parentId, "folder_name" to name, "folder_description" to "").optString("text")

    internal suspend fun rename(creds: LanzouCreds, file: ShareFile, name: String) {
        // Folders and files are renamed with different task numbers and different field names.
        if (file.isdir) task(creds, 4, "folder_id" to file.fid, "folder_name" to name, "folder_description" to "")
        else task(creds, 46, "file_id" to file.fid, "file_name" to name, "type" to "2")
    }

    internal suspend fun move(creds: LanzouCreds, file: ShareFile, targetFolderId: String) {
        task(creds, 20, "file_id" to file.fid, "folder_id" to targetFolderId)
    }

    internal suspend fun delete(creds: LanzouCreds, file: ShareFile) {
        if (file.isdir) task(creds, 3, "folder_id" to file.fid) else task(creds, 6, "file_id" to file.fid)
    }

    /** 文件 / 文件夹的分享链接与提取码（未设提取码时为 null）。 */
    internal suspend fun shareInfo(creds: LanzouCreds, file: ShareFile): Pair<String, String?> {
        val info = (if (file.isdir) task(creds, 18, "folder_id" to file.fid) else task(creds, 22, "file_id" to file.fid))
            .getJSONObject("info")
        // Without new_url, the link is built from is_newd and f_id joined by a slash.
        val url = info.optString("new_url").ifBlank { info.getString("is_newd") + "/" + info.getString("f_id") }
        // The password is returned only when "onof" is "1" and the password is non-blank;
        // otherwise it is null.
        return url to info.optString("pwd").takeIf { info.optString("onof") == "1" && it.isNotBlank() }
    }

    /**
     * 分享页 [url]：标题、子文件夹（各自的分享页）与全部文件（按页取）；单个文件的分享页列出它自己。
     * 提取码不对时抛出服务端的说明。
     */
    suspend fun listShareFolder(url: String, pwd: String?): Pair<String, List<ShareFile>> {
        // Share pages are fetched without a cookie.
        val html = page(url, "")
        val title = Regex("""<title>([^<]*)</title>""").find(html)?.groupValues?.get(1).orEmpty()
        // Subfolder ids are the page-relative link paths, and each subfolder's parent is the share
        // URL itself.
        val folders = Regex("""<a href="/(\w+)" class="mlink"><div class="filename">([^<]*)</div>""").findAll(html)
            .map { ShareFile(it.groupValues[1], it.groupValues[2], 0, true, url) }.toList()
        val ajax = Regex("""url : '(/filemoreajax\.php\?file=\d+)'""").find(html)?.groupValues?.get(1)
        // With no file-list AJAX URL, the page is either a single-file share, recognized by an
        // iframe or ajaxm.php, or not a share at all.
        if (ajax == null) {
            // 单个文件的分享页：列表就是这一个文件。
            if (!html.contains("<iframe") && !html.contains("ajaxm.php")) throw LanzouApiException("分享不存在或已取消")
            // A size such as "大小：12.5 M" is parsed from the page, and 0 is used when none is
            // found.
            val size = Regex("""大小：(?:</span>)?\s*([\d.]+\s*[KMGT]?)""").find(html)?.groupValues?.get(1)?.let(::parseSize) ?: 0
            // The file id is the last path segment of the share URL, so ".../abc123" gives
            // "abc123".
            return title to listOf(ShareFile(url.toHttpUrl().pathSegments.last(), title, size, false, url))
        }
        // Copies the page's inline AJAX data fields, quoted or bare, into the form; the password
        // is then set here and the page number on each request.
        val params = Regex("""'(\w+)':'?([^',}]*)'?""").findAll(html.substringAfter("data : {"))
            .associate { it.groupValues[1] to it.groupValues[2] }.toMutableMap()
        params["pwd"] = pwd.orEmpty()
        val files = mutableListOf<ShareFile>()
        var page = 1
        while (true) {
            params["pg"] = "${page++}"
            val json = post(url.toHttpUrl().resolve(ajax).toString(), params, url)
            // A failure on the first page is an error unless the server reports "没有了" (no more);
            // once some files have been read, it just ends the list.
            if (json.optInt("zt") != 1) {
                if (files.isEmpty() && json.optString("info") != "没有了") throw LanzouApiException(json.optString("info", "读取失败"))
                break
            }
            val batch = json.optJSONArray("text").objects()
            if (batch.isEmpty()) break
            batch.mapTo(files) {
                ShareFile(it.getString("id"), it.getString("name_all"), parseSize(it.optString("size")), false, url, createTime = it.optString("time"))
            }
        }
        return title to (folders + files)
    }

    /**
     * 文件分享页 [url] 的下载地址（「普通下载」链接）：有本机浏览器时由 [LanzouBrowserLink] 读页面，
     * 否则读文件页（或其内嵌页）里的 ajaxm.php 参数，带上提取码取链接。
     */
    suspend fun fileDownloadUrl(url: String, pwd: String?): String {
        // The browser path is tried only when there is no password, and scraping takes over when
        // it returns null.
        if (pwd.isNullOrBlank()) LanzouBrowserLink.resolve(url)?.let { return it }
        var html = page(url, "")
        // When the page lacks ajaxm.php, the file page is taken from the first iframe, resolved
        // against the share URL.
        if (!html.contains("ajaxm.php")) {
            val frame = Regex("""<iframe[^>]+src="([^"]+)"""").find(html)?.groupValues?.get(1)
                ?: throw LanzouApiException("文件不存在或已取消分享")
            html = page(url.toHttpUrl().resolve(frame).toString(), "")
        }
        val ajax = Regex("""(/ajaxm\.php\?file=\d+)""").find(html)?.groupValues?.get(1) ?: throw LanzouApiException("文件页无法识别")
        // A missing sign is sent as an empty string.
        val sign = Regex("""'sign':'([^']+)'""").find(html)?.groupValues?.get(1).orEmpty()
        val json = post(url.toHttpUrl().resolve(ajax).toString(), mapOf("action" to "downprocess", "sign" to sign, "p" to pwd.orEmpty()), url)
        if (json.optInt("zt") != 1) throw LanzouApiException(json.optString("inf", "获取下载地址失败"))
        // The link is the returned domain joined with "/file/" and the returned path.
        return json.getString("dom") + "/file/" + json.getString("url")
    }

    private suspend fun task(creds: LanzouCreds, task: Int, vararg fields: Pair<String, String>): JSONObject {
        // The uid goes in the query, and task and vei go in the form, with the account page as
        // Referer.
        val json = post("$ACCOUNT_HOST/doupload.php?uid=${creds.uid}", mapOf("task" to "$task", "vei" to creds.vei) + fields, "$ACCOUNT_HOST/mydisk.php", creds.cookie)
        if (json.optInt("zt") != 1) throw LanzouApiException(json.optString("info", "操作失败"))
        return json
    }

    private suspend fun page(url: String, cookie: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).apply { if (cookie.isNotBlank()) header("Cookie", cookie) }.build()
        clientProvider().newCall(req).execute().use { it.body!!.string() }
    }

    private suspend fun post(url: String, form: Map<String, String>, referer: String, cookie: String = ""): JSONObject = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(url).post(body).header("Referer", referer)
            .apply { if (cookie.isNotBlank()) header("Cookie", cookie) }.build()
        clientProvider().newCall(req).execute().use { resp ->
            val text = resp.body!!.string()
            // Any reply that is not JSON is reported as an expired login.
            runCatching { JSONObject(text) }.getOrElse { throw LanzouApiException("登录已失效，请重新登录") }
        }
    }

    // A null array gives an empty list.
    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    private companion object {
        const val ACCOUNT_HOST = "https://pc.woozooo.com"

        /** 「12.5 M」这类大小文字换成字节数（约数）；读不出时为 0。 */
        fun parseSize(text: String): Long {
            // Worked example: "12.5 M" matches 12.5 and "M"; M's index 1 in "KMGT" plus 1 gives 2,
            // so the result is 12.5 × 1024² = 13107200. "300 K" gives 307200, and text with no
            // number gives 0.
            val m = Regex("""([\d.]+)\s*([KMGT]?)""", RegexOption.IGNORE_CASE).find(text) ?: return 0
            val unit = m.groupValues[2].let { if (it.isEmpty()) 0 else "KMGT".indexOf(it.uppercase()) + 1 }
            return (m.groupValues[1].toDouble() * Math.pow(1024.0, unit.toDouble())).toLong()
        }
    }
}
