/*
 * Resolves 115 shares using the share code and receive code kept in the session. createSession
 * fetches the title with whatever credential it is given. Transfers and download links need a
 * non-blank credential, which requireLogin checks before any call. cleanupTempDir deletes by id
 * and swallows errors.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession

/**
 * 115 分享：会话的 `shareId` 是分享码，`stoken` 是访问码（receive code）。登录后可直接取分享里
 * 文件的下载地址，不必转存，所以没有临时目录。
 */
class Pan115ResolveRepository(private val api: Pan115Api) : ShareResolveRepository {

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        val share = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.PAN115 }
            ?: throw IllegalArgumentException("不是 115 分享链接")
        // A typed non-blank password overrides the link's code; otherwise the link's code is used,
        // or an empty one.
        val code = password?.takeIf { it.isNotBlank() } ?: share.pwd.orEmpty()
        ShareSession(share.id, code, api.getShareTitle(share.id, code, credential))
    }

    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        // Only an empty parentId becomes the root "0"; one made only of spaces is sent unchanged.
        api.listShareFiles(session.shareId, session.stoken, parentId.ifEmpty { "0" }, credential)
    }

    /** 把分享里的 [files] 转存到自己网盘的目录 [toCid]。 */
    suspend fun saveToDrive(session: ShareSession, files: List<ShareFile>, credential: String, toCid: String = "0"): Result<Unit> = runCatching {
        requireLogin(credential)
        // Only the file ids are sent, together with the target folder, which defaults to the root
        // "0".
        api.receiveShare(session.shareId, session.stoken, files.map { it.fid }, toCid, credential)
    }

    suspend fun getDownloadLink(session: ShareSession, file: ShareFile, credential: String): Result<DownloadLink> = runCatching {
        requireLogin(credential)
        // The link comes straight from the share, and no copy is made.
        api.getShareDownloadLink(session.shareId, session.stoken, file, credential)
    }

    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        runCatching { api.delete(listOf(dirFid), credential) }
    }

    private fun requireLogin(credential: String) {
        if (credential.isBlank()) throw IllegalStateException("请先登录 115 网盘")
    }
}
