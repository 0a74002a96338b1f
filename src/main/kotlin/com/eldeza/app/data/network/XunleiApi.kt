/*
 * Wraps two HTTP services: the account service (sign-in, SMS login, token refresh, captcha init)
 * and the drive service (file listing and editing, shares, quota). Every request ends in call(),
 * which runs the blocking request on the IO dispatcher, parses the JSON body and turns an error
 * body into XunleiApiException carrying the server's error_code. Drive requests go through
 * drive(), which adds the access, captcha and user headers. On code 16 it asks
 * refreshTokenProvider for a new token and retries once, and on code 9 it asks webCaptchaRefresher
 * for a new captcha and retries once. Both hooks default to returning null, so until a caller sets
 * them, 16 becomes the login-expired error and 9 is rethrown. Tokens renewed inside drive() are
 * never handed back, so each public call starts again from the tokens it was given.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 迅雷接口的错误：[code] 是服务端的 error_code（16 登录失效，9 需要人机验证）。 */
class XunleiApiException(message: String, val code: Int = 0, val verifyUrl: String = "") : Exception(message)

/** 登录结果：令牌与用户 id（sub）。 */
data class XunleiTokens(val accessToken: String, val refreshToken: String, val userId: String)

/**
 * 迅雷网盘接口：账号服务 [USER_HOST]（登录、刷新令牌、人机验证、短信）与网盘服务 [DRIVE_HOST]
 * （文件、分享、容量）。网盘请求带访问令牌与验证码令牌；令牌失效（16）时经 [refreshTokenProvider]
 * 换新令牌重试一次，验证码失效（9）时经 [webCaptchaRefresher] 取新验证码令牌重试一次。
 */
class XunleiApi(private val clientProvider: () -> OkHttpClient = { HttpClients.apiClient() }) {
    // The primary constructor calls clientProvider() on every request; this form always returns
    // the one fixed client.
    constructor(client: OkHttpClient) : this({ client })

    /** 以设备 id（空串：账号自己的）换新令牌 (access, refresh)；失败为 null。 */
    var refreshTokenProvider: suspend (String) -> Pair<String, String>? = { null }

    /** 以动作（如 `GET:/drive/v1/files`）与附加信息取新的网页验证码；失败为 null。 */
    var webCaptchaRefresher: suspend (String, String) -> PanCaptcha? = { _, _ -> null }

    // ---- account service -------------------------------------------------------------------

    /** 用刷新令牌换新令牌；[authType] 为 "web" 时按网页端客户端刷新。失败返回 null。 */
    suspend fun refreshToken(refreshToken: String, deviceId: String, authType: String): Pair<String, String>? = runCatching {
        // An authType of "web" selects WEB_CLIENT_ID, and any other value selects CLIENT_ID.
        val body = JSONObject().put("client_id", clientId(authType)).put("grant_type", "refresh_token")
            .put("refresh_token", refreshToken)
        // The body has no captcha_token, so post() sends no x-captcha-token header. Any failure,
        // including an error body or a missing access_token, becomes null through runCatching.
        val json = call(post("$USER_HOST/v1/auth/token", body, deviceId))
        // If the response has no refresh_token or a blank one, the old refresh token is kept, e.g.
        // a reply with only access_token yields (newAccess, refreshToken).
        json.getString("access_token") to json.optString("refresh_token").ifBlank { refreshToken }
    }.getOrNull()

    /** 访问令牌是否仍有效（读取一次用户信息）。 */
    suspend fun verifyAccessToken(accessToken: String, deviceId: String, captchaToken: String): Boolean =
        runCatching { userInfo(accessToken, deviceId, captchaToken) }.isSuccess

    /** 当前用户：(用户 id, 昵称)。 */
    suspend fun userInfo(accessToken: String, deviceId: String, captchaToken: String = ""): Pair<String, String> {
        // An empty captchaToken or deviceId leaves its header out. A reply without "sub" throws
        // from getString, which verifyAccessToken counts as an invalid token.
        val json = call(Request.Builder().url("$USER_HOST/v1/user/me").headers(accessToken, captchaToken, deviceId).get().build())
        return json.getString("sub") to json.optString("name")
    }

    /**
     * 为 [action] 取验证码令牌。服务端要求网页验证时抛出带 [XunleiApiException.verifyUrl] 的异常
     * （code 9），用户在浏览器完成验证后再取即可。
     */
    suspend fun initCaptcha(action: String, deviceId: String, meta: String, captchaToken: String = ""): PanCaptcha {
        // captcha_token goes into the body even when empty; post() copies it into the header only
        // when it is not blank.
        val body = JSONObject().put("client_id", CLIENT_ID).put("action", action).put("device_id", deviceId)
            .put("captcha_token", captchaToken).put("meta", JSONObject().put("username", meta))
        val json = call(post("$USER_HOST/v1/shield/captcha/init", body, deviceId))
        // A non-blank url means the server wants browser verification. It is thrown as code 9 with
        // that url, so any PanCaptcha this returns has a blank url.
        val url = json.optString("url")
        if (url.isNotBlank()) throw XunleiApiException("需要完成人机验证", CODE_CAPTCHA_INVALID, url)
        return PanCaptcha(url, json.getString("captcha_token"))
    }

    /** 账号密码登录。 */
    suspend fun signIn(username: String, password: String, deviceId: String, captchaToken: String): XunleiTokens =
        tokens(call(post("$USER_HOST/v1/auth/signin", JSONObject().put("client_id", CLIENT_ID)
            .put("username", username).put("password", password).put("captcha_token", captchaToken), deviceId)))

    /** 发送短信验证码，返回 verification_id。 */
    suspend fun sendSmsCode(phone: String, deviceId: String, captchaToken: String): String {
        // phone is expected without a country prefix. "+86 " with a space is prepended, and
        // smsSignIn uses the same form as the username.
        val body = JSONObject().put("client_id", CLIENT_ID).put("phone_number", "+86 $phone").put("target", "ANY")
            .put("usage", "SIGN_IN").put("captcha_token", captchaToken)
        return call(post("$USER_HOST/v1/auth/verification", body, deviceId)).getString("verification_id")
    }

    /** 用短信验证码登录。 */
    suspend fun smsSignIn(phone: String, verificationId: String, code: String, deviceId: String, captchaToken: String): XunleiTokens {
        // Two steps: the code is first exchanged for a verification_token, and only then is
        // sign-in attempted. A wrong code fails in this first call, which errorMessage maps for
        // 4002.
        val verify = call(post("$USER_HOST/v1/auth/verification/verify", JSONObject().put("client_id", CLIENT_ID)
            .put("verification_id", verificationId).put("verification_code", code), deviceId))
        return tokens(call(post("$USER_HOST/v1/auth/signin", JSONObject().put("client_id", CLIENT_ID)
            .put("username", "+86 $phone").put("verification_token", verify.getString("verification_token"))
            .put("captcha_token", captchaToken), deviceId)))
    }

    // Only access_token is required; a missing refresh_token or sub becomes an empty string.
    private fun tokens(json: JSONObject) =
        XunleiTokens(json.getString("access_token"), json.optString("refresh_token"), json.optString("sub"))

    // ---- own drive ---------------------------------------------------------------------------

    /** 列出 [parentId]（根目录为空串）下的全部文件，按页取完。 */
    suspend fun listFiles(parentId: String, accessToken: String, captchaToken: String, userId: String): List<ShareFile> {
        // Pages are gathered in order. An empty page token fetches the first page, each reply's
        // next_page_token drives the next request, and a blank or missing token ends the loop. An
        // empty folder yields an empty list.
        val files = mutableListOf<ShareFile>()
        var pageToken = ""
        do {
            // The filter drops trashed items, so files removed through deleteFiles (batchTrash)
            // stop appearing here.
            val url = "$DRIVE_HOST/drive/v1/files".toHttpUrl().newBuilder().addQueryParameter("parent_id", parentId)
                .addQueryParameter("page_token", pageToken).addQueryParameter("limit", PAGE_SIZE.toString())
                .addQueryParameter("filters", """{"trashed":{"eq":false}}""").build().toString()
            // Each page goes through drive() with the original tokens, so a token refreshed on one
            // page is not reused for the next.
            val json = drive("GET", url, null, accessToken, captchaToken, userId)
            files += parseFiles(json.optJSONArray("files"))
            pageToken = json.optString("next_page_token")
        } while (pageToken.isNotBlank())
        return files
    }

    // The server's reply is discarded, so the new folder's id is not returned.
    suspend fun createFolder(parentId: String, name: String, accessToken: String, captchaToken: String, userId: String) {
        drive("POST", "$DRIVE_HOST/drive/v1/files", JSONObject().put("kind", KIND_FOLDER).put("name", name)
            .put("parent_id", parentId), accessToken, captchaToken, userId)
    }

    suspend fun rename(fileId: String, name: String, accessToken: String, captchaToken: String, userId: String) {
        drive("PATCH", "$DRIVE_HOST/drive/v1/files/$fileId", JSONObject().put("name", name), accessToken, captchaToken, userId)
    }

    // All ids move to the one target folder in a single request.
    suspend fun moveFiles(ids: List<String>, toParentId: String, accessToken: String, captchaToken: String, userId: String) {
        drive("POST", "$DRIVE_HOST/drive/v1/files:batchMove", JSONObject().put("ids", JSONArray(ids))
            .put("to", JSONObject().put("parent_id", toParentId)), accessToken, captchaToken, userId)
    }

    /** 删除（移入回收站）。 */
    suspend fun deleteFiles(ids: List<String>, accessToken: String, captchaToken: String, userId: String) {
        drive("POST", "$DRIVE_HOST/drive/v1/files:batchTrash", JSONObject().put("ids", JSONArray(ids)),
            accessToken, captchaToken, userId)
    }

    suspend fun getDownloadLink(file: ShareFile, accessToken: String, captchaToken: String, userId: String): DownloadLink {
        // The query is part of the url string; drive() builds its captcha action from the encoded
        // path only, so it becomes "GET:/drive/v1/files/<fid>" without "usage".
        val json = drive("GET", "$DRIVE_HOST/drive/v1/files/${file.fid}?usage=FETCH", null, accessToken, captchaToken, userId)
        // A blank link throws with code 0 after the call has returned, so drive() never retries
        // this case.
        val link = json.optString("web_content_link").ifBlank { throw XunleiApiException("没有拿到下载地址") }
        // Name and size fall back to the values in the passed ShareFile when the reply lacks them.
        return DownloadLink(file.fid, json.optString("name", file.fname), link, json.optLong("size", file.fsize))
    }

    /** 建分享：带提取码，永久有效。 */
    suspend fun createShare(ids: List<String>, title: String, accessToken: String, captchaToken: String, userId: String): ShareInfo {
        // restore_limit and expiration_days are sent as the string "-1", and pass_code_option is
        // REQUIRED.
        val json = drive("POST", "$DRIVE_HOST/drive/v1/share", JSONObject().put("file_ids", JSONArray(ids))
            .put("share_to", "copy").put("title", title).put("restore_limit", "-1").put("expiration_days", "-1")
            .put("pass_code_option", "REQUIRED"), accessToken, captchaToken, userId)
        // share_url is required; a missing pass_code or share_id becomes an empty string.
        return ShareInfo(json.getString("share_url"), json.optString("pass_code"), json.optString("share_id"), title, -1)
    }

    suspend fun getQuota(accessToken: String, captchaToken: String, userId: String): QuotaInfo? {
        // A reply without a quota object gives null instead of throwing.
        val quota = drive("GET", "$DRIVE_HOST/drive/v1/about", null, accessToken, captchaToken, userId).optJSONObject("quota")
            ?: return null
        return QuotaInfo(totalBytes = quota.optLong("limit"), usedBytes = quota.optLong("usage"))
    }

    // ---- shares --------------------------------------------------------------------------------

    /** 打开分享：返回 (pass_code_token, 标题)。提取码错误、分享失效时抛出带服务端说明的异常。 */
    suspend fun getShareToken(shareId: String, passCode: String, accessToken: String, captchaToken: String, userId: String): Pair<String, String> {
        // The pass code travels as a query parameter, and only one file is asked for, because only
        // the token and title are read.
        val url = "$DRIVE_HOST/drive/v1/share".toHttpUrl().newBuilder().addQueryParameter("share_id", shareId)
            .addQueryParameter("pass_code", passCode).addQueryParameter("limit", "1").build().toString()
        val json = drive("GET", url, null, accessToken, captchaToken, userId)
        val status = json.optString("share_status")
        // Any status other than "OK", including a missing one (empty string), throws with the text
        // from shareStatusMessage.
        if (status != "OK") throw XunleiApiException(shareStatusMessage(status, json.optString("share_status_text")))
        return json.getString("pass_code_token") to json.optString("title")
    }

    // Pages through the share the same way listFiles does; passCodeToken is the first value
    // returned by getShareToken.
    suspend fun listShareFiles(shareId: String, passCodeToken: String, parentId: String, accessToken: String, captchaToken: String, userId: String): List<ShareFile> {
        val files = mutableListOf<ShareFile>()
        var pageToken = ""
        do {
            val url = "$DRIVE_HOST/drive/v1/share/detail".toHttpUrl().newBuilder().addQueryParameter("share_id", shareId)
                .addQueryParameter("parent_id", parentId).addQueryParameter("pass_code_token", passCodeToken)
                .addQueryParameter("page_token", pageToken).addQueryParameter("limit", PAGE_SIZE.toString()).build().toString()
            val json = drive("GET", url, null, accessToken, captchaToken, userId)
            files += parseFiles(json.optJSONArray("files"))
            pageToken = json.optString("next_page_token")
        } while (pageToken.isNotBlank())
        return files
    }

    /** 把分享里的文件转存到自己网盘的 [parentId]，返回转存后的文件 id。 */
    suspend fun restoreShare(shareId: String, passCodeToken: String, fileIds: List<String>, parentId: String, accessToken: String, captchaToken: String, userId: String): List<String> {
        val json = drive("POST", "$DRIVE_HOST/drive/v1/share/restore", JSONObject().put("share_id", shareId)
            .put("pass_code_token", passCodeToken).put("file_ids", JSONArray(fileIds)).put("parent_id", parentId),
            accessToken, captchaToken, userId)
        // A reply without file_ids yields an empty list.
        val ids = json.optJSONArray("file_ids") ?: JSONArray()
        return List(ids.length()) { ids.getString(it) }
    }

    // ---- plumbing --------------------------------------------------------------------------------

    /**
     * 网盘请求：令牌失效时换新令牌、验证码失效时取新验证码，各重试一次；换不到新令牌时报登录过期。
     */
    private suspend fun drive(method: String, url: String, body: JSONObject?, accessToken: String, captchaToken: String, userId: String): JSONObject {
        // Local copies let a retry swap in a new token without touching the caller's values. Each
        // flag allows one refresh of its kind, so a request can be sent at most three times (first
        // try, after a captcha refresh, after a token refresh).
        var access = accessToken
        var captcha = captchaToken
        var refreshed = false
        var captchaRefreshed = false
        while (true) {
            // Drive requests pass an empty device id, so they never carry x-device-id; x-user-id
            // is always set.
            val request = Request.Builder().url(url).headers(access, captcha, "").header("x-user-id", userId)
                .method(method, body?.toString()?.toRequestBody(JSON))
                .build()
            try {
                return call(request)
            } catch (e: XunleiApiException) {
                when {
                    // Example: the first reply is 16, a new access token is fetched and the loop
                    // resends. If the second reply is also 16, the branch at 213 throws
                    // LOGIN_EXPIRED.
                    e.code == CODE_UNAUTHENTICATED && !refreshed -> {
                        refreshed = true
                        // The empty device id asks for the account's own token. A null result ends
                        // with LOGIN_EXPIRED under code 16.
                        access = refreshTokenProvider("")?.first ?: throw XunleiApiException(LOGIN_EXPIRED, e.code)
                    }
                    e.code == CODE_CAPTCHA_INVALID && !captchaRefreshed -> {
                        captchaRefreshed = true
                        // The action is the method plus the encoded path, e.g.
                        // "GET:/drive/v1/files", with userId as the extra info. If no new captcha
                        // comes back, the original code-9 exception and its verifyUrl propagate.
                        captcha = webCaptchaRefresher("$method:${url.toHttpUrl().encodedPath}", userId)?.captchaToken ?: throw e
                    }
                    // A second 16 after a refresh is reported as an expired login instead of the
                    // server's text.
                    e.code == CODE_UNAUTHENTICATED -> throw XunleiApiException(LOGIN_EXPIRED, e.code)
                    else -> throw e
                }
            }
        }
    }

    private fun Request.Builder.headers(accessToken: String, captchaToken: String, deviceId: String) = apply {
        // x-client-id is always CLIENT_ID, even for tokens refreshed with the web client id.
        header("x-client-id", CLIENT_ID)
        if (accessToken.isNotBlank()) header("Authorization", "Bearer $accessToken")
        if (captchaToken.isNotBlank()) header("x-captcha-token", captchaToken)
        if (deviceId.isNotBlank()) header("x-device-id", deviceId)
    }

    // Account-service posts carry no Authorization header. The captcha header is taken from the
    // body's own captcha_token field, so bodies without one send none.
    private fun post(url: String, body: JSONObject, deviceId: String): Request =
        Request.Builder().url(url).headers("", body.optString("captcha_token"), deviceId).post(body.toString().toRequestBody(JSON)).build()

    private suspend fun call(request: Request): JSONObject = withContext(Dispatchers.IO) {
        // use closes the response even when an exception is thrown inside.
        clientProvider().newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-JSON or empty body gives null here instead of throwing.
            val json = runCatching { JSONObject(text) }.getOrNull()
            // A body counts as an error only if it has a non-blank "error"; for example
            // {"error_code":0,"error":""} with HTTP 200 is returned as a success.
            if (json != null && (json.has("error_code") || json.has("error")) && json.optString("error").isNotBlank()) {
                val code = json.optInt("error_code")
                // The server's error_description is preferred; errorMessage still overrides it for
                // known codes.
                val message = json.optString("error_description").ifBlank { json.optString("error") }
                throw XunleiApiException(errorMessage(code, message), code, json.optString("url"))
            }
            // A non-2xx status without a recognised error body, or a body that is not JSON, gives
            // a generic error with code 0, which drive() does not retry.
            if (!resp.isSuccessful || json == null) throw XunleiApiException("迅雷接口请求失败（HTTP ${resp.code}）")
            json
        }
    }

    // A null array makes the range empty, so the `!!` below only runs when the array exists.
    private fun parseFiles(array: JSONArray?): List<ShareFile> = (0 until (array?.length() ?: 0)).map { i ->
        val f = array!!.getJSONObject(i)
        ShareFile(
            fid = f.getString("id"), fname = f.optString("name"), fsize = f.optString("size").toLongOrNull() ?: 0L,
            isdir = f.optString("kind") == KIND_FOLDER, pdirFid = f.optString("parent_id"),
            createTime = BaiduApi.isoTime(f.optString("created_time")),
        )
    }

    companion object {
        const val USER_HOST = "https://xluser-ssl.xunlei.com"
        const val DRIVE_HOST = "https://api-pan.xunlei.com"
        const val CLIENT_ID = "Xp6vsxz_7IYVw2BB"
        const val WEB_CLIENT_ID = "Xqp0kJBXWhwaTpB6"
        /**
         * drive() keys its retries on these two codes, and initCaptcha reuses 9 for its
         * browser-verification error.
         */
        const val CODE_UNAUTHENTICATED = 16
        const val CODE_CAPTCHA_INVALID = 9
        const val LOGIN_EXPIRED = "迅雷登录已过期，请重新登录"
        private const val KIND_FOLDER = "drive#folder"
        private const val PAGE_SIZE = 100
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Used by refreshToken to choose the client id that matches authType.
         */
        fun clientId(authType: String) = if (authType == "web") WEB_CLIENT_ID else CLIENT_ID

        /** 服务端错误的中文说明。 */
        fun errorMessage(code: Int, message: String): String = when (code) {
            // Codes 16 and 9 always get these fixed texts, whatever the server sent.
            CODE_UNAUTHENTICATED -> LOGIN_EXPIRED
            CODE_CAPTCHA_INVALID -> "需要完成人机验证"
            4022 -> "账号或密码错误"
            4002 -> "验证码错误或已过期"
            else -> message.ifBlank { "迅雷接口错误（$code）" }
        }

        /**
         * An unknown status with blank text still names the status, e.g. "BANNED" gives
         * "分享不可用（BANNED）".
         */
        fun shareStatusMessage(status: String, text: String): String = when (status) {
            "PASS_CODE_EMPTY" -> "该分享需要提取码"
            "PASS_CODE_ERROR" -> "提取码错误"
            "SENSITIVE_RESOURCE", "DELETED", "NOT_FOUND" -> "分享已失效"
            "EXPIRED" -> "分享已过期"
            else -> text.ifBlank { "分享不可用（$status）" }
        }
    }
}
