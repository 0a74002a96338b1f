/*
 * Implements share resolving for Quark on top of `QuarkApi`; `UCResolveRepository` reuses all of
 * it with a `UCApi`. `createSession` turns link text into a `ShareSession`, and its `shareId` and
 * `stoken` are then passed to every later listing, link and save call. Each public operation runs
 * inside `attempt`. `attempt` turns failures into `Result.failure` but lets coroutine cancellation
 * through.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.QuarkApiException
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.getGuestShareDownloadLink
import com.eldeza.app.data.network.getShareDownloadLinkWithoutSave
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import kotlinx.coroutines.CancellationException

/**
 * 夸克分享解析：由链接和提取码取 stoken 建会话、列目录、取下载直链、转存到自己网盘。
 *
 * 下载直链有三条路：未登录（[credential] 为空）走免登录设备会话（pugs）；设置了「免转存下载」时直接取；
 * 否则先转存进网盘根目录下的临时文件夹再取链，[DownloadLink.cleanupDirFid] 给出该文件夹，下载后由
 * [cleanupTempDir] 删掉。
 */
open class QuarkResolveRepository(private val api: QuarkApi) : ShareResolveRepository {

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = attempt {
        val parsed = ShareLinkParser.parse(text)
        // When the parser does not recognise the text, the share id is the part after the last
        // '/'. For example, "x/abc123" gives "abc123".
        val shareId = parsed?.id ?: text.trim().substringAfterLast('/')
        // A non-blank password from the caller wins over the one parsed from the link. If neither
        // exists, null is passed.
        val token = api.getShareToken(shareId, password?.takeIf { it.isNotBlank() } ?: parsed?.pwd, credential)
        ShareSession(shareId, token.stoken, token.title)
    }

    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = attempt {
        // An empty parent id means the share root "0".
        api.getShareFiles(session.shareId, session.stoken, parentId.ifEmpty { "0" }, credential)
    }

    /**
     * Chooses one of three branches in order. A blank credential always takes the guest path, even
     * when `noSave` is set.
     */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile, credential: String, noSave: Boolean = false): Result<DownloadLink> = attempt {
        when {
            credential.isBlank() -> guestLink(session, file)
            noSave -> api.getShareDownloadLinkWithoutSave(file.fid, file.fidToken, session.shareId, session.stoken, credential)
            else -> {
                // The temp folder is made in the drive root "0". Its name is the prefix plus the
                // current epoch milliseconds.
                val dir = api.createFolder("0", "$TEMP_DIR_PREFIX${System.currentTimeMillis()}", credential)
                // If the save or link step fails, the new folder is deleted before the error is
                // rethrown, so failures don't leave folders behind. `cleanupTempDir` swallows its
                // own errors, so the original exception is the one that surfaces.
                try {
                    val saved = api.saveShareFiles(session.shareId, session.stoken, listOf(file), dir, credential)
                    // `first()` throws when the API returns no links. That exception also reaches
                    // the catch and triggers cleanup.
                    api.getDownloadLinks(saved, credential).first().copy(cleanupDirFid = dir)
                } catch (e: Exception) {
                    cleanupTempDir(dir, credential)
                    throw e
                }
            }
        }
    }

    /** 免登录取链；设备会话失效时服务端已下发新的 pugs，用它重试一次。 */
    private suspend fun guestLink(session: ShareSession, file: ShareFile): DownloadLink = try {
        api.getGuestShareDownloadLink(file.fid, file.fidToken, session.shareId, session.stoken)
    } catch (e: QuarkApiException) {
        // Only the login-required code is retried, and only once. The retry repeats the same call
        // with the same arguments.
        if (e.code != QuarkApi.CODE_LOGIN_REQUIRED) throw e
        api.getGuestShareDownloadLink(file.fid, file.fidToken, session.shareId, session.stoken)
    }

    /** 下载 [link] 要带的请求头：登录时带 Cookie，免登录时带 pugs。 */
    fun downloadHeaders(link: DownloadLink, credential: String): Map<String, String> =
        api.downloadHeaders(credential.ifBlank { link.newPugs?.let { "pugs=$it" }.orEmpty() })

    /** 把分享里的 [files] 转存到自己网盘的 [toPdirFid]。 */
    suspend fun saveToDrive(session: ShareSession, files: List<ShareFile>, credential: String, toPdirFid: String = "0"): Result<List<String>> =
        attempt { api.saveShareFiles(session.shareId, session.stoken, files, toPdirFid, credential) }

    /**
     * The `Result` is dropped, so a failed delete is silent.
     */
    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        attempt { api.delete(listOf(dirFid), credential) }
    }

    /**
     * Catches `Exception` but rethrows `CancellationException` first, so cancelling the caller is
     * never reported as an ordinary failure.
     */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    companion object {
        /**
         * Combined with a millisecond timestamp, this names each temp folder.
         */
        const val TEMP_DIR_PREFIX = "云析临时_"
    }
}

/** UC 分享解析：与夸克同一后端。 */
class UCResolveRepository(api: UCApi) : QuarkResolveRepository(api)
