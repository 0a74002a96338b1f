/*
 * Wraps the GuangYa drive's account and business HTTP endpoints as suspend calls that build a
 * request, run it on the IO dispatcher through executeJson, then check and unpack the JSON reply.
 * Account calls such as sign-in and the SMS code go through accountRequest with explicit device
 * headers, and they count as successful when the "error" field is blank. Business calls go through
 * businessRequest with a Bearer token and the provider's device id; they succeed on code == 0 and
 * carry their payload under "data". The device id provider is mutable shared state read on every
 * business request, so whatever is set before a call decides the id that call carries.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * 光鸭云盘接口：账号服务 `account.guangyapan.com`（登录、令牌、短信、人机验证）与业务服务
 * `api.guangyapan.com/userres/v1`（文件、分享、转存）。登录、短信、分享等调用在同包的
 * `GuangYaApi*.kt` 扩展函数里，这里是它们共用的请求与解析。
 *
 * 业务请求带 `Authorization: Bearer <access_token>` 与设备标识（[setDeviceIdProvider] 给出，令牌与
 * 登录时的设备绑定）；账号请求带登录用的 [GuangYaDevice]。
 */
class GuangYaApi(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {

    /** 人机验证初始化结果：[validationUrl] 非空表示要先在网页上完成验证。 */
    data class CaptchaInit(val captchaToken: String?, val validationUrl: String?)

    /** 人机验证令牌无效或已用过，需要重新取。 */
    class CaptchaException(message: String) : Exception(message)

    // Read on every request by deviceHeader rather than captured once, so a provider set later
    // applies to all following requests.
    private var deviceIdProvider: () -> String? = GuangYaApiDeviceIdProvider

    fun setDeviceIdProvider(provider: () -> String?) {
        deviceIdProvider = provider
    }

    /** 密码登录：[account] 为手机号或用户名。 */
    suspend fun passwordSignIn(account: String, password: String, device: GuangYaDevice): GuangYaTokens {
        // An all-digit account is sent as phone_number and anything else as username:
        // "13800000000" goes as phone_number, "alice01" as username; an empty string also counts
        // as all digits.
        val meta = JSONObject().put(if (account.all { it.isDigit() }) "phone_number" else "username", account)
        val captcha = initCaptcha("POST:/v1/auth/signin", device, meta)
        // Sign-in stops here when the captcha step returns a web validation URL, since this path
        // has no way to complete one.
        if (!captcha.validationUrl.isNullOrBlank()) error("光鸭需要网页人机验证，请稍后重试或改用短信登录")
        val body = JSONObject()
            .put("client_id", "YOUR_CLIENT_ID")
            .put("username", account)
            .put("password", password)
        val json = executeJson(
            accountRequest("https://account.guangyapan.com/v1/auth/signin", body.toString(), device)
                .header("X-Captcha-Token", captcha.captchaToken.orEmpty()).build(),
        )
        // Account replies carry no status code; any non-blank "error" fails, and the server's
        // error_description is preferred over the fallback text.
        ensureAccountSuccess(json, json.optString("error_description").ifBlank { "光鸭账号或密码错误" })
        return parseTokens(json)
    }

    /** 当前账号的用户 id 与昵称。 */
    suspend fun getAccountInfo(accessToken: String): GuangYaAccountInfo {
        // Adds the provider's device id instead of a GuangYaDevice, unlike the sign-in and SMS
        // requests.
        val json = executeJson(
            Request.Builder().url("https://account.guangyapan.com/v1/user/me")
                .header("Authorization", "Bearer $accessToken").apply { deviceHeader(this) }.build(),
        )
        ensureAccountSuccess(json, "光鸭登录已过期，请重新登录")
        // The display name falls back to the phone number when "name" is blank, and is an empty
        // string when both are blank.
        return GuangYaAccountInfo(json.optString("sub"), firstNonBlank(json.optString("name"), json.optString("phone_number")))
    }

    suspend fun getQuota(accessToken: String): QuotaInfo? {
        val json = executeJson(businessRequest("$BASE/get_user_capacity", "{}", null, accessToken).build())
        ensureBusinessSuccess(json, "获取容量失败")
        // A successful reply without a "data" object yields null instead of an error.
        val data = businessData(json) ?: return null
        return QuotaInfo(data.optLong("totalSpace"), data.optLong("usedSpace"))
    }

    suspend fun renameFile(fileId: String, name: String, accessToken: String) =
        business("file/rename", JSONObject().put("fileId", fileId).put("newName", name), accessToken, "重命名失败")

    suspend fun moveFiles(fileIds: List<String>, parentId: String, accessToken: String) =
        business("file/move", JSONObject().put("fileIds", JSONArray(fileIds)).put("parentId", parentId), accessToken, "移动失败")

    suspend fun deleteFiles(fileIds: List<String>, accessToken: String) =
        business("file/delete", JSONObject().put("fileIds", JSONArray(fileIds)), accessToken, "删除失败")

    /** 自己网盘里一个文件的下载直链。 */
    suspend fun getDownloadLink(file: ShareFile, accessToken: String): DownloadLink {
        // Unlike getQuota, a missing "data" object is an error here, because a link is required.
        val data = business("file/get_download_url", JSONObject().put("fileId", file.fid), accessToken, "获取下载链接失败")
            ?: error("获取下载链接失败")
        val url = data.optString("signedUrl").ifBlank { error("获取下载链接失败") }
        // Name and size come from the reply when present and otherwise from the passed file; a
        // blank signedUrl has already failed on the line above.
        return DownloadLink(file.fid, data.optString("fileName").ifBlank { file.fname }, url, data.optLong("fileSize", file.fsize))
    }

    /** 由分享 id 与提取码取分享访问令牌与标题。 */
    suspend fun getShareToken(shareId: String, passcode: String?): Pair<String, String> {
        // A null passcode is sent as an empty "code".
        val body = JSONObject().put("shareId", shareId).put("code", passcode.orEmpty())
        // The access token is null, so no Authorization header is sent and opening a share needs
        // no sign-in.
        val json = executeJson(businessRequest("$BASE/get_share_access_token", body.toString(), null, null).build())
        ensureBusinessSuccess(json, "打开分享失败")
        val data = businessData(json) ?: error("打开分享失败")
        return data.optString("accessToken") to data.optString("title")
    }

    // Shared shape for simple business POSTs: build, execute, fail with msg on a non-zero code,
    // and return "data" or null.
    private suspend fun business(path: String, body: JSONObject, accessToken: String, msg: String): JSONObject? {
        val json = executeJson(businessRequest("$BASE/$path", body.toString(), null, accessToken).build())
        ensureBusinessSuccess(json, msg)
        return businessData(json)
    }

    // ---- shared by the GuangYaApi*.kt pieces ----

    internal suspend fun executeJson(request: Request): JSONObject = withContext(Dispatchers.IO) {
        // The client is taken from the provider on every call, so a replaced client takes effect
        // on the next request.
        clientProvider().newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The HTTP status is not checked: any body that parses as JSON is returned to be
            // judged by the caller's success check, and a body that does not parse becomes an
            // IOException carrying the status code.
            runCatching { JSONObject(text) }.getOrElse { throw IOException("光鸭服务器响应异常（HTTP ${resp.code}）") }
        }
    }

    /** 业务请求；[x] 留作附加请求头，调用方都给 null。 */
    internal fun businessRequest(url: String, body: String, x: String?, accessToken: String?): Request.Builder =
        Request.Builder().url(url).post(body.toRequestBody(JSON))
            .apply {
                // A null or blank token leaves the Authorization header off.
                if (!accessToken.isNullOrBlank()) header("Authorization", "Bearer $accessToken")
                if (x != null) header("X-Request-Extra", x)
                deviceHeader(this)
            }

    internal fun accountRequest(url: String, body: String, device: GuangYaDevice): Request.Builder =
        Request.Builder().url(url).post(body.toRequestBody(JSON))
            .header("X-Device-Id", device.deviceId)
            .header("X-Device-Sign", device.deviceSign)

    private fun deviceHeader(builder: Request.Builder) {
        // X-Device-Id is added only when the provider returns a non-blank id.
        deviceIdProvider()?.takeIf { it.isNotBlank() }?.let { builder.header("X-Device-Id", it) }
    }

    /** 业务接口成功为 code == 0；失败时报 "[msg]：服务器消息"。 */
    internal fun JSONObject.ensureSuccess(msg: String) {
        // A missing "code" defaults to -1 and therefore counts as failure.
        if (optInt("code", -1) == 0) return
        // The server's reason is taken from "msg", then from "message"; with neither, only msg is
        // reported.
        val reason = optString("msg").ifBlank { optString("message") }
        error(if (reason.isBlank()) msg else "$msg：$reason")
    }

    internal fun JSONObject.dataObject(): JSONObject? = optJSONObject("data")

    internal fun JSONObject.fileArray(): JSONArray? = optJSONArray("list")

    /** 账号接口失败时带 error 字段。 */
    internal fun JSONObject.isSuccess(): Boolean = optString("error").isBlank()

    // Missing fields become empty strings and an expiresIn of 0 rather than errors.
    internal fun JSONObject.parseTokens(): GuangYaTokens = GuangYaTokens(
        accessToken = optString("access_token"),
        refreshToken = optString("refresh_token"),
        expiresIn = optLong("expires_in"),
        userId = optString("sub"),
    )

    internal fun parseFileList(array: JSONArray?): List<ShareFile> {
        // A null array gives an empty list.
        if (array == null) return emptyList()
        // Entries that are not objects are skipped; the id is read from "fileId", falling back to
        // "id" when that is blank.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { o ->
            ShareFile(
                fid = firstNonBlank(o.optString("fileId"), o.optString("id")),
                fname = o.optString("fileName"),
                fsize = o.optLong("fileSize"),
                isdir = o.optInt("resType") == 2,
                pdirFid = o.optString("parentId"),
                createTime = o.optString("ctime"),
            )
        }
    }

    // Returns the first non-blank argument, or an empty string when every one is blank.
    internal fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /** 等服务端任务（如转存）结束；失败或超时抛异常。 */
    internal suspend fun waitTask(accessToken: String, taskId: String) {
        // Polls up to 60 times with 500 ms between tries, so a task still running after about 30
        // seconds plus request time ends in a timeout error.
        repeat(60) {
            val json = executeJson(
                businessRequest("$BASE/get_task_status", JSONObject().put("taskId", taskId).toString(), null, accessToken).build(),
            )
            ensureBusinessSuccess(json, "任务查询失败")
            // Any status other than done or failed, including a missing "data", keeps the polling
            // going.
            when (businessData(json)?.optInt("status")) {
                TASK_DONE -> return
                TASK_FAILED -> error("光鸭任务失败")
            }
            delay(500)
        }
        error("光鸭任务超时")
    }

    internal suspend fun doSendSmsCode(phone: String, captchaToken: String?, device: GuangYaDevice): GuangYaSmsChallenge {
        val body = JSONObject().put("client_id", "GUANGYA_CLIENT_ID").put("phone_number", phone).put("target", "ANY")
        val json = executeJson(
            accountRequest("https://account.guangyapan.com/v1/auth/verification", body.toString(), device)
                .header("X-Captcha-Token", captchaToken.orEmpty()).build(),
        )
        // Checked before the generic account check so callers can recognize a stale captcha token
        // and fetch a new one before retrying.
        if (json.optString("error") == "captcha_invalid") throw CaptchaException(json.optString("error_description"))
        ensureAccountSuccess(json, json.optString("error_description").ifBlank { "发送短信验证码失败" })
        return GuangYaSmsChallenge(accountString(json, "verification_id"), json.optBoolean("is_user"))
    }

    internal fun ensureBusinessSuccess(json: JSONObject, msg: String) = json.ensureSuccess(msg)

    internal fun businessData(json: JSONObject): JSONObject? = json.dataObject()

    internal fun ensureAccountSuccess(json: JSONObject, msg: String) {
        if (!json.isSuccess()) error(msg)
    }

    internal fun accountString(json: JSONObject, key: String): String = json.optString(key)

    // The member extension JSONObject.parseTokens() and this function would both compile to
    // parseTokens(JSONObject) on the JVM; the separate JVM name keeps them from clashing.
    @JvmName("parseTokensOf")
    internal fun parseTokens(json: JSONObject): GuangYaTokens = json.parseTokens()

    private companion object {
        const val BASE = "https://api.guangyapan.com/userres/v1"
        // get_task_status values that waitTask treats as finished and as failed.
        const val TASK_DONE = 2
        const val TASK_FAILED = 3
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
