/*
 * Resolves Xunlei shares for a logged-in user. Every API call goes through `authed`, which picks
 * the access token, captcha token and user id each time it runs. When the server reports the
 * session as unauthenticated, `authed` retries once after `refresh`. The session's `stoken` holds
 * the token returned for the share id and password. Listing, saving and downloading all pass that
 * token back.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.XunleiApiException
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * 迅雷分享解析。迅雷分享要登录后才能浏览与下载：会话的 stoken 是提取码换来的 pass_code_token；
 * 下载先把文件转存进自己网盘根目录下为这次下载新建的临时文件夹（名字以 [TEMP_DIR_NAME] 开头）再取直链，下载后用 [cleanupTempDir] 删掉它。
 * 令牌与用户 id 每次调用时读取；登录失效时经 [refresh] 换新令牌重试一次。
 */
class XunleiResolveRepository(
    private val api: XunleiApi,
    private val accessToken: suspend () -> String?,
    private val captchaToken: suspend () -> String?,
    private val userId: suspend () -> String?,
    private val refresh: suspend () -> Pair<String, String>?,
) : ShareResolveRepository {

    /**
     * Text that is not a Xunlei share link fails with a `XunleiApiException` before any request is
     * made.
     */
    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        val parsed = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.XUNLEI }
            ?: throw XunleiApiException("不是迅雷网盘分享链接")
        // A non-blank password from the caller wins over the parsed one. If neither exists, the
        // password is an empty string.
        val pwd = password?.takeIf { it.isNotBlank() } ?: parsed.pwd.orEmpty()
        // The share token returned by `getShareToken` becomes the session's `stoken`.
        val (token, title) = authed(credential) { access, captcha, uid -> api.getShareToken(parsed.id, pwd, access, captcha, uid) }
        ShareSession(parsed.id, token, title)
    }

    /**
     * The share root "0" is sent as an empty string, and any other parent id is sent as it is.
     */
    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        authed(credential) { access, captcha, uid ->
            api.listShareFiles(session.shareId, session.stoken, parentId.takeUnless { it == "0" }.orEmpty(), access, captcha, uid)
        }
    }

    /** 转存到自己网盘的 [parentId]（根目录为空串）。 */
    suspend fun saveToDrive(session: ShareSession, files: List<ShareFile>, parentId: String, credential: String): Result<Unit> = runCatching {
        authed(credential) { access, captcha, uid ->
            api.restoreShare(session.shareId, session.stoken, files.map { it.fid }, parentId, access, captcha, uid)
        }
        // The return value of `restoreShare` is discarded, so success carries only `Unit`.
        Unit
    }

    /** 分享里一个文件的下载直链：转存进为本次新建的临时文件夹后取链，[DownloadLink.cleanupDirFid] 是那个文件夹；取不到时删掉它。 */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile, credential: String): Result<DownloadLink> = runCatching {
        // The whole block can run twice when `authed` retries. In that case a second temp folder
        // with a new name is created.
        authed(credential) { access, captcha, uid ->
            val name = "${TEMP_DIR_NAME}_${UUID.randomUUID()}"
            api.createFolder("", name, access, captcha, uid)
            // The new folder's id is found by listing the drive root and matching a directory with
            // this name. `first` throws if no such folder is found.
            val temp = api.listFiles("", access, captcha, uid).first { it.isdir && it.fname == name }
            try {
                val saved = api.restoreShare(session.shareId, session.stoken, listOf(file.fid), temp.fid, access, captcha, uid)
                    .firstOrNull() ?: throw XunleiApiException("转存失败")
                // The link is requested for the saved copy's fid. The temp folder id is attached
                // so the caller can delete it after downloading.
                api.getDownloadLink(file.copy(fid = saved), access, captcha, uid).copy(cleanupDirFid = temp.fid)
            } catch (e: Exception) {
                // A failed delete is ignored so that the original error is the one rethrown.
                runCatching { api.deleteFiles(listOf(temp.fid), access, captcha, uid) }
                throw e
            }
        }
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * All failures are swallowed, including a missing login.
     */
    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        runCatching { authed(credential) { access, captcha, uid -> api.deleteFiles(listOf(dirFid), access, captcha, uid) } }
    }

    /**
     * A non-blank credential argument wins over the stored access token. A blank result throws
     * before any request. Only the unauthenticated code triggers a refresh, and only once. The
     * retry uses the refreshed access token, rereads the captcha token and keeps the same user id.
     * If `refresh` returns null, the original exception is rethrown. A second failure propagates.
     */
    private suspend fun <T> authed(credential: String, block: suspend (String, String, String) -> T): T {
        val access = credential.ifBlank { accessToken().orEmpty() }
        if (access.isBlank()) throw XunleiApiException("请先登录迅雷网盘")
        val captcha = captchaToken().orEmpty()
        val uid = userId().orEmpty()
        return try {
            block(access, captcha, uid)
        } catch (e: XunleiApiException) {
            if (e.code != XunleiApi.CODE_UNAUTHENTICATED) throw e
            val fresh = refresh()?.first ?: throw e
            block(fresh, captchaToken().orEmpty(), uid)
        }
    }

    companion object {
        /**
         * Prefix of each per-download temp folder name; a random UUID follows it.
         */
        const val TEMP_DIR_NAME = "YunX临时"
    }
}
