/*
 * Talks to the Quark drive web API, and through UCApi to the same backend on UC hosts. Requests
 * carry a browser User-Agent plus Referer and Origin for webBase. Logged-in calls pass their
 * cookie through currentCookie, and execute merges any Set-Cookie reply into refreshed, so later
 * calls with the old cookie text carry the renewed session. execute also decides success,
 * parseData hands the data object to a block, and io moves these blocking calls to Dispatchers.IO.
 * Move, delete, share and save are server tasks driven through runTask, which submits a task and
 * then polls it.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareToken
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** 夸克 / UC 网盘接口的错误；[code] 是服务端返回的错误码（没有时为 0）。 */
class QuarkApiException(message: String, val code: Int = 0) : Exception(message)

/**
 * 夸克网盘接口（drive-pc.quark.cn，账号页 pan.quark.cn）：自己网盘的列表、新建、重命名、移动、删除、
 * 分享、下载直链、容量，以及别人分享的取 token、列表、转存、下载直链（免转存与免登录见 002 的分段文件）。
 *
 * 凭证是网页登录后的 Cookie。服务端在响应里用 Set-Cookie 续期会话（`__puus` 等），[mergeCookieFromResponse]
 * 把它并进 Cookie 记下，之后用旧 Cookie 发的请求自动换成新的（[currentCookie]），账号仓库据此把新 Cookie 存库。
 * 成功的响应是 `status == 200` 或 `code == 0`。
 *
 * UC 网盘是同一后端，[UCApi] 只换主机与 `pr` 参数。
 */
open class QuarkApi(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {
    /** 接口主机。 */
    protected open val apiBase: String = "https://drive-pc.quark.cn"
    /** 网页主机：账号信息、Referer、分享链接。 */
    protected open val webBase: String = "https://pan.quark.cn"
    // Sent with fr=pc in every API query; UCApi overrides it together with both hosts.
    protected open val pr: String = "ucpro"

    // These are getters, so the subclass values of pr and apiBase are read at call time and not
    // captured while QuarkApi is being constructed.
    internal val query: String get() = "pr=$pr&fr=pc"
    internal val base: String get() = apiBase
    internal val client: OkHttpClient get() = clientProvider()

    /** 免登录下载的设备会话（Cookie `pugs`），服务端下发后更新。 */
    @Volatile internal var guestPugs: String? = null

    /** 旧 Cookie → 服务端续期后的 Cookie。 */
    private val refreshed = ConcurrentHashMap<String, String>()

    /** [cookie] 经服务端续期后的当前值；没有续期时原样返回。 */
    fun currentCookie(cookie: String): String = refreshed[cookie] ?: cookie

    // The cookie is swapped for its renewed value before sending. The header text sent is
    // therefore what mergeCookieFromResponse later uses as its key.
    internal fun get(url: String, cookie: String): Request = builder(url, currentCookie(cookie)).get().build()

    internal fun postJson(url: String, cookie: String, body: String): Request =
        builder(url, currentCookie(cookie)).post(body.toRequestBody(JSON)).build()

    // Guest requests carry only pugs, or no Cookie header when pugs is null. They bypass
    // currentCookie.
    internal fun postJsonGuest(url: String, pugs: String?, body: String): Request =
        builder(url, pugs?.let { "pugs=$it" }.orEmpty()).post(body.toRequestBody(JSON)).build()

    // A blank cookie adds no Cookie header, which makes mergeCookieFromResponse skip such
    // requests.
    private fun builder(url: String, cookie: String) = Request.Builder().url(url)
        .header("User-Agent", USER_AGENT)
        .header("Referer", "$webBase/")
        .header("Origin", webBase)
        .apply { if (cookie.isNotBlank()) header("Cookie", cookie) }

    // Returns the first non-empty pugs value. For example, "pugs=xyz; Path=/" gives "xyz", "pugs=;
    // Path=/" is skipped, and null comes back when nothing matches.
    internal fun pugsFromSetCookies(setCookies: List<String>): String? =
        setCookies.firstNotNullOfOrNull { c ->
            c.substringBefore(';').trim().takeIf { it.startsWith("pugs=") }?.removePrefix("pugs=")?.takeIf { it.isNotEmpty() }
        }

    /** 把响应的 Set-Cookie 并进请求的 Cookie（同名覆盖），有变化时记下，之后的请求改用新值。 */
    internal fun mergeCookieFromResponse(req: Request, resp: Response) {
        // Only requests that sent a Cookie are tracked, because the sent text is the map key.
        val sent = req.header("Cookie") ?: return
        // Cookie attributes after the first ';' are dropped, leaving name=value; entries without
        // '=' are ignored.
        val updates = resp.headers("Set-Cookie").map { it.substringBefore(';').trim() }.filter { '=' in it }
        if (updates.isEmpty()) return
        // LinkedHashMap keeps the order of the sent cookie and lets an update replace a same-named
        // entry in place; new names are appended. Values split at the first '=', so "k=v=w" keeps
        // "v=w". For example, "a=1; __puus=x" plus "__puus=y; Path=/" gives "a=1; __puus=y".
        val jar = LinkedHashMap<String, String>()
        for (pair in (sent.split(';') + updates)) {
            val p = pair.trim()
            if ('=' in p) jar[p.substringBefore('=')] = p.substringAfter('=')
        }
        val merged = jar.entries.joinToString("; ") { "${it.key}=${it.value}" }
        // Nothing is stored when the merged text equals the sent text exactly.
        if (merged == sent) return
        refreshed[sent] = merged
        // 更早的 Cookie 也指向最新值。
        refreshed.entries.filter { it.value == sent }.forEach { refreshed[it.key] = merged }
    }

    /** 发请求、续期 Cookie、检查成功，返回整个 JSON。 */
    private fun execute(req: Request): JSONObject {
        // Cookies are merged and the body read inside use, so the response is closed before
        // parsing.
        val (httpCode, text) = client.newCall(req).execute().use { resp ->
            mergeCookieFromResponse(req, resp)
            resp.code to resp.body?.string().orEmpty()
        }
        // A body that is not JSON becomes a QuarkApiException that carries the HTTP code.
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: throw QuarkApiException("响应解析失败（HTTP $httpCode）")
        val status = json.optInt("status")
        val code = json.optInt("code")
        // Grouping is (status != 200 && code != 0) || httpCode == 401. Status 200 or code 0
        // passes, except that HTTP 401 always fails. A body lacking both fields reads code 0 and
        // passes.
        if (status != 200 && code != 0 || httpCode == 401) {
            throw QuarkApiException(errorMessage(code, json.optString("message")), code)
        }
        return json
    }

    /** 成功时把 `data` 交给 [block]。 */
    internal fun <T> parseData(req: Request, block: (JSONObject) -> T): T =
        block(execute(req).optJSONObject("data") ?: JSONObject())

    // Known codes get fixed texts whatever the server says. Other codes use the server message, or
    // fall back to one showing the code.
    private fun errorMessage(code: Int, msg: String): String = when (code) {
        CODE_LOGIN_REQUIRED -> "登录已失效，请重新登录"
        CODE_SHARE_PASSCODE -> "提取码错误"
        CODE_SHARE_GONE -> "分享不存在或已失效"
        else -> msg.ifBlank { "请求失败（$code）" }
    }

    // For guest downloads, CODE_LOGIN_REQUIRED means the pugs session has ended. Every other code
    // gets a prefix.
    internal fun guestErrorMessage(code: Int, msg: String): String =
        if (code == CODE_LOGIN_REQUIRED) "免登录下载会话已失效" else "免登录下载失败：${errorMessage(code, msg)}"

    // The login-required text is kept without the no-save prefix.
    internal fun noSaveErrorMessage(code: Int, msg: String): String =
        if (code == CODE_LOGIN_REQUIRED) errorMessage(code, msg) else "免转存下载失败：${errorMessage(code, msg)}"

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /** 校验 Cookie，返回昵称。 */
    suspend fun getNickname(cookie: String): String = io {
        // Account info lives on webBase and uses its own query without pr.
        parseData(get("$webBase/account/info?fr=pc&platform=pc", cookie)) { it.optString("nickname") }
    }

    /** 发一次请求让服务端续期会话，返回续期后的 Cookie。 */
    suspend fun refreshCookie(cookie: String): String {
        // Only the side effect is used: execute records any renewed cookie, which currentCookie
        // then returns.
        getNickname(cookie)
        return currentCookie(cookie)
    }

    suspend fun getQuota(cookie: String): QuotaInfo? = io {
        parseData(get("$apiBase/1/clouddrive/member?$query&fetch_subscribe=true&_ch=home&fetch_identity=true", cookie)) {
            QuotaInfo(totalBytes = it.optLong("total_capacity"), usedBytes = it.optLong("use_capacity"))
        }
    }

    /** 目录下的全部文件：逐页取，直到某页不满一页。 */
    suspend fun listAll(pdirFid: String, cookie: String): List<ShareFile> {
        // Stops after the first page shorter than PAGE_SIZE. A directory of exactly 200 items
        // therefore costs a third, empty request.
        val all = ArrayList<ShareFile>()
        var page = 1
        while (true) {
            val part = getFileList(pdirFid, page++, PAGE_SIZE, cookie)
            all += part
            if (part.size < PAGE_SIZE) return all
        }
    }

    /** 新建文件夹，返回其 fid。 */
    suspend fun createFolder(pdirFid: String, name: String, cookie: String): String = io {
        val body = JSONObject().put("pdir_fid", pdirFid).put("file_name", name).put("dir_path", "").put("dir_init_lock", false)
        // Returns the new fid, or an empty string when data has none.
        parseData(postJson("$apiBase/1/clouddrive/file?$query", cookie, body.toString())) { it.optString("fid") }
    }

    suspend fun rename(fid: String, name: String, cookie: String) {
        // The empty block ignores data, but parseData still throws on failure.
        io { parseData(postJson("$apiBase/1/clouddrive/file/rename?$query", cookie, JSONObject().put("fid", fid).put("file_name", name).toString())) {} }
    }

    suspend fun move(fids: List<String>, toPdirFid: String, cookie: String) {
        // Sent with an empty exclude_fids list. The method returns only after runTask sees the
        // task finish.
        val body = JSONObject().put("action_type", 1).put("filelist", JSONArray(fids)).put("to_pdir_fid", toPdirFid).put("exclude_fids", JSONArray())
        runTask("$apiBase/1/clouddrive/file/move?$query", body, cookie)
    }

    suspend fun delete(fids: List<String>, cookie: String) {
        val body = JSONObject().put("action_type", 2).put("filelist", JSONArray(fids)).put("exclude_fids", JSONArray())
        runTask("$apiBase/1/clouddrive/file/delete?$query", body, cookie)
    }

    /** 分享 [fids]；有 [passcode] 时带提取码。返回「链接 提取码：xxxx」。 */
    suspend fun createShare(fids: List<String>, title: String, passcode: String?, cookie: String): String {
        // url_type is 1 without a passcode and 2 with one. passcode is added only when it is not
        // blank.
        val body = JSONObject().put("fid_list", JSONArray(fids)).put("title", title)
            .put("url_type", if (passcode.isNullOrBlank()) 1 else 2).put("expired_type", 1)
            .apply { if (!passcode.isNullOrBlank()) put("passcode", passcode) }
        // Creating the share is a task. Its share_id is then sent in a second request to read
        // share_url and passcode. With passcode "ab12" the result is the url, a space, then
        // 提取码：ab12.
        val shareId = runTask("$apiBase/1/clouddrive/share?$query", body, cookie).optString("share_id")
        return io {
            parseData(postJson("$apiBase/1/clouddrive/share/password?$query", cookie, JSONObject().put("share_id", shareId).toString())) {
                val url = it.optString("share_url")
                val code = it.optString("passcode")
                if (code.isBlank()) url else "$url 提取码：$code"
            }
        }
    }

    /** 自己网盘里文件的下载直链。 */
    suspend fun getDownloadLinks(fids: List<String>, cookie: String): List<DownloadLink> = io {
        // This endpoint returns data as an array, so execute is used directly instead of
        // parseData. Array entries that are not objects are skipped.
        val arr = execute(postJson("$apiBase/1/clouddrive/file/download?$query", cookie, JSONObject().put("fids", JSONArray(fids)).toString()))
            .optJSONArray("data") ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            DownloadLink(it.optString("fid"), it.optString("file_name"), it.optString("download_url"), it.optLong("size"))
        }
    }

    /** 分享的访问 token；提取码不对时抛出带码的 [QuarkApiException]。 */
    suspend fun getShareToken(shareId: String, passcode: String?, cookie: String): ShareToken = io {
        // A null passcode is sent as an empty string.
        val body = JSONObject().put("pwd_id", shareId).put("passcode", passcode.orEmpty())
        parseData(postJson("$apiBase/1/clouddrive/share/sharepage/token?$query", cookie, body.toString())) {
            ShareToken(it.optString("stoken"), it.optString("title"), it.optString("first_fid"))
        }
    }

    /** 分享里 [pdirFid] 目录（根为 "0"）的全部文件，逐页取到 `_total` 为止。 */
    suspend fun getShareFiles(shareId: String, stoken: String, pdirFid: String, cookie: String): List<ShareFile> = io {
        val all = ArrayList<ShareFile>()
        var page = 1
        do {
            // Only stoken is URL-encoded; shareId and pdirFid are inserted as they are. page is
            // post-incremented, so the first request asks for page 1.
            val url = "$apiBase/1/clouddrive/share/sharepage/detail?$query&pwd_id=$shareId&stoken=${enc(stoken)}&pdir_fid=$pdirFid" +
                "&force=0&_page=${page++}&_size=$PAGE_SIZE&_fetch_total=1"
            val json = execute(get(url, cookie))
            val list = json.optJSONObject("data")?.optJSONArray("list") ?: JSONArray()
            for (i in 0 until list.length()) list.optJSONObject(i)?.let { all += shareFile(it) }
            // The loop ends on an empty page, or once the rows collected reach metadata._total. A
            // missing _total reads 0, so then exactly one page is fetched.
            val total = json.optJSONObject("metadata")?.optInt("_total") ?: 0
        } while (list.length() > 0 && all.size < total)
        all
    }

    /** 把分享里的文件转存到自己网盘的 [toPdirFid]，返回转存后的顶层 fid。 */
    suspend fun saveShareFiles(shareId: String, stoken: String, files: List<ShareFile>, toPdirFid: String, cookie: String): List<String> {
        // The fid and token lists are parallel, in the order of files, and pdir_fid is fixed at
        // "0".
        val body = JSONObject().put("fid_list", JSONArray(files.map { it.fid })).put("fid_token_list", JSONArray(files.map { it.fidToken }))
            .put("to_pdir_fid", toPdirFid).put("pwd_id", shareId).put("stoken", stoken).put("pdir_fid", "0").put("scene", "link")
        val task = runTask("$apiBase/1/clouddrive/share/sharepage/save?$query", body, cookie)
        // Top-level fids come from the finished task's save_as, or an empty list when it is
        // absent.
        val fids = task.optJSONObject("save_as")?.optJSONArray("save_as_top_fids") ?: JSONArray()
        return (0 until fids.length()).map { fids.optString(it) }
    }

    /** 提交异步任务并等它完成，返回任务的 data。 */
    private suspend fun runTask(url: String, body: JSONObject, cookie: String): JSONObject {
        // Submits the task, then polls up to 50 times, 200 ms apart, until the task's status reads
        // 2. That is about 10 seconds plus request time.
        val taskId = io { parseData(postJson(url, cookie, body.toString())) { it.optString("task_id") } }
        for (retry in 0 until 50) {
            // retry_index carries the poll count, from 0 to 49.
            val data = io { parseData(get("$apiBase/1/clouddrive/task?$query&task_id=$taskId&retry_index=$retry", cookie)) { it } }
            if (data.optInt("status") == 2) return data
            delay(200)
        }
        // Reached only after all 50 polls missed status 2.
        throw QuarkApiException("任务超时")
    }

    // fidToken prefers share_fid_token and falls back to fid_token when that is empty. createTime
    // is updated_at passed through BaiduApi.millisTime.
    private fun shareFile(it: JSONObject) = ShareFile(
        fid = it.optString("fid"),
        fname = it.optString("file_name"),
        fsize = it.optLong("size"),
        isdir = it.optBoolean("dir", false),
        pdirFid = it.optString("pdir_fid"),
        fidToken = it.optString("share_fid_token").ifEmpty { it.optString("fid_token") },
        createTime = BaiduApi.millisTime(it.optLong("updated_at")),
    )

    // Form encoding in UTF-8, so a space becomes '+'.
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    /** 下载直链要带的请求头（登录 Cookie 或免登录的 pugs）。 */
    fun downloadHeaders(cookie: String): Map<String, String> =
        mapOf("User-Agent" to USER_AGENT, "Referer" to "$webBase/") + (if (cookie.isBlank()) emptyMap() else mapOf("Cookie" to currentCookie(cookie)))

    companion object {
        const val PAGE_SIZE = 100
        // The three codes below are the cases errorMessage turns into fixed texts.
        const val CODE_LOGIN_REQUIRED = 31001
        const val CODE_SHARE_PASSCODE = 41008
        const val CODE_SHARE_GONE = 41004
        private val JSON = "application/json; charset=utf-8".toMediaType()
        // Sent on every request built by builder and included in downloadHeaders.
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) quark-cloud-drive/3.23.2 Chrome/112.0.5615.165 Electron/24.1.3.8 Safari/537.36 Channel/pckk_other_ch"
    }
}

/** UC 网盘接口：与夸克同一后端（pc-api.uc.cn，网页 drive.uc.cn），成员全部沿用 [QuarkApi]。 */
class UCApi(clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) : QuarkApi(clientProvider) {
    // Only the hosts and pr change. Request building reads them through getters, so every UC call
    // goes to the UC hosts.
    override val apiBase: String = "https://pc-api.uc.cn"
    override val webBase: String = "https://drive.uc.cn"
    override val pr: String = "UCBrowser"
}
