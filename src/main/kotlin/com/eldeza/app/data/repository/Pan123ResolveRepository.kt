/*
 * Resolves 123 cloud shares with or without a login. token() decides the identity for every call:
 * the credential passed in, else the provider's token, else null. createSession lists the root to
 * check the key and code, and stores the code itself as stoken for later calls.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession

/**
 * 123 云盘分享解析。会话的 shareId 是分享 key，stoken 是提取码。[accessToken] 给出当前账号的 token：
 * 有 token 时按登录身份取下载地址与转存，没有时走访客下载（[Pan123Api.getPublicShareDownloadLink]）。
 */
class Pan123ResolveRepository(
    private val api: Pan123Api,
    private val accessToken: suspend () -> String?,
) : ShareResolveRepository {

    /**
     * A blank credential and a null or blank provider token give null; a blank credential with
     * provider token t gives t.
     */
    private suspend fun token(credential: String): String? = credential.ifBlank { accessToken().orEmpty() }.ifBlank { null }

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        val share = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.PAN123 }
            ?: throw IllegalArgumentException("不是123云盘分享链接")
        val pwd = password?.takeIf { it.isNotBlank() } ?: share.pwd.orEmpty()
        // The result is discarded; this call only makes a wrong key or code fail.
        api.getShareFiles(share.id, pwd, Pan123Api.ROOT, token(credential))
        ShareSession(shareId = share.id, stoken = pwd, title = "123云盘分享 ${share.id}")
    }

    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        // parentId is passed as given, with no mapping for the root.
        api.getShareFiles(session.shareId, session.stoken, parentId, token(credential))
    }

    /** 分享文件的下载地址：登录时按账号取，未登录时走访客下载。 */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile, credential: String): Result<DownloadLink> = runCatching {
        val token = token(credential)
        // A null token selects the guest path, which is given only the file and the share key, not
        // the code.
        if (token == null) api.getPublicShareDownloadLink(file, session.shareId)
        else api.getShareDownloadLink(session.shareId, session.stoken, file, token)
    }

    /** 转存到自己网盘的 [targetId] 目录（默认根目录）；需要登录。 */
    suspend fun saveToDrive(session: ShareSession, files: List<ShareFile>, credential: String, targetId: String = Pan123Api.ROOT): Result<Unit> = runCatching {
        // Without a token the call fails before any transfer.
        val token = token(credential) ?: throw IllegalStateException("请先登录123云盘")
        api.saveShareFiles(session.shareId, session.stoken, files, targetId, token)
    }

    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        // Without a token nothing is deleted, and errors from deleteFiles are not caught here.
        token(credential)?.let { api.deleteFiles(listOf(dirFid), it) }
    }
}
