/*
 * Resolves 139 cloud shares; browsing and download links do not need a login. createSession checks
 * the id and code by listing the root once and stores the code itself as stoken, so every later
 * call resends it. The credential is used only for download, transfer and cleanup.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession

/**
 * 139 云盘分享解析。会话的 shareId 是分享 id（链接里 `i` 之后的一段），stoken 是提取码；
 * [credential] 是当前账号的 authorization。分享可不登录浏览与下载，转存需要登录。
 */
class C139ResolveRepository(private val api: C139Api) : ShareResolveRepository {

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        val share = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.C139 }
            ?: throw IllegalArgumentException("不是139云盘分享链接")
        val pwd = password?.takeIf { it.isNotBlank() } ?: share.pwd.orEmpty()
        // The listing is discarded, and the call only serves to make a wrong link or code fail the
        // session.
        api.getShareFiles(share.id, pwd, C139Api.ROOT)
        ShareSession(shareId = share.id, stoken = pwd, title = "139云盘分享 ${share.id}")
    }

    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        // A blank parentId means the share root.
        api.getShareFiles(session.shareId, session.stoken, parentId.ifBlank { C139Api.ROOT })
    }

    /** 分享文件的下载地址（不转存）。 */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile, credential: String): Result<DownloadLink> = runCatching {
        // A blank credential is passed on as null rather than as an empty string.
        api.getShareDownloadLink(session.shareId, session.stoken, file, credential.ifBlank { null })
    }

    /** 转存到自己网盘的 [targetId] 目录（默认根目录）；需要登录。 */
    suspend fun saveToDrive(session: ShareSession, files: List<ShareFile>, credential: String, targetId: String = C139Api.ROOT): Result<Unit> = runCatching {
        // The login check runs before any network call.
        if (credential.isBlank()) throw IllegalStateException("请先登录139云盘")
        api.saveShareFiles(session.shareId, session.stoken, files, targetId, credential)
    }

    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        // Without a login nothing is deleted. The folder id is wrapped as a directory ShareFile
        // with an empty name and zero size, and deletion errors are not caught here.
        if (credential.isNotBlank()) api.deleteFiles(listOf(ShareFile(dirFid, "", 0L, isdir = true)), credential)
    }
}
