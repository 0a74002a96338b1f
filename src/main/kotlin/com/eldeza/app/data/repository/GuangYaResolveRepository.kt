/*
 * Resolves GuangYa shares, lists folders page by page, copies files into the user's drive and
 * builds download links. The session stoken is the share access token from getShareToken, and
 * every later share call sends it. Drive calls go through token(), which prefers the provider's
 * account token and falls back to the caller's credential. A download copies the file into a new
 * root folder and returns that folder as cleanupDirFid.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.createDir
import com.eldeza.app.data.network.listCloudFiles
import com.eldeza.app.data.network.listShareFiles
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import com.eldeza.app.data.network.restoreShare

/**
 * 光鸭分享链接解析。会话的 stoken 是分享访问令牌；下载要先把文件转存进自己网盘的临时文件夹，
 * 取链后由下载方调用 [cleanupTempDir] 删掉。[accessToken] 给出当前账号的令牌（会按需刷新），
 * 没有时用调用方传来的 credential。
 */
class GuangYaResolveRepository(
    private val api: GuangYaApi,
    private val accessToken: suspend () -> String?,
) : ShareResolveRepository {

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        // error() throws IllegalStateException, which runCatching turns into a failed Result.
        val share = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.GUANGYA } ?: error("不是光鸭云盘的分享链接")
        val (token, title) = api.getShareToken(share.id, password?.takeIf { it.isNotBlank() } ?: share.pwd)
        ShareSession(share.id, token, title)
    }

    /** 分享里 [parentId] 下的全部文件（按游标取完所有页）；根目录为 "0" 或空串。 */
    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        val files = mutableListOf<ShareFile>()
        var cursor: String? = null
        do {
            // "0" becomes an empty parent id for the root. Each page returns the next cursor and
            // null ends the loop, so cursors c1 then null take two calls.
            val (page, next) = api.listShareFiles(parentId.takeUnless { it == "0" }.orEmpty(), session.stoken, cursor)
            files += page
            cursor = next
        } while (cursor != null)
        files
    }

    /** 把分享里的 [files] 转存到自己网盘的 [parentId]（根目录为空串）。 */
    suspend fun saveToDrive(session: ShareSession, files: List<ShareFile>, parentId: String, credential: String): Result<Unit> = runCatching {
        api.restoreShare(session.stoken, parentId, token(credential), files.map { it.fid })
    }

    /** 转存 [file] 到临时文件夹后取下载直链；链接的 cleanupDirFid 是该临时文件夹。 */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile, credential: String): Result<DownloadLink> = runCatching {
        val token = token(credential)
        // An empty parent id puts the folder at the drive root, and the millisecond suffix keeps
        // folder names apart.
        val tempDir = api.createDir("", "$TEMP_DIR_PREFIX${System.currentTimeMillis()}", token)
        try {
            api.restoreShare(session.stoken, tempDir, token, listOf(file.fid))
            // The copied file is found by name in the temp folder's listing, and the download
            // fails when there is no match.
            val saved = api.listCloudFiles(tempDir, token).firstOrNull { it.fname == file.fname } ?: error("转存后未找到文件")
            api.getDownloadLink(saved, token).copy(cleanupDirFid = tempDir)
        } catch (e: Throwable) {
            cleanupTempDir(tempDir, credential)
            throw e
        }
    }

    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        // All failures are swallowed, including a missing token.
        runCatching { api.deleteFiles(listOf(dirFid), token(credential)) }
    }

    private suspend fun token(credential: String): String =
        accessToken()?.takeIf { it.isNotBlank() } ?: credential.ifBlank { error("请先登录光鸭云盘") }

    private companion object {
        const val TEMP_DIR_PREFIX = "云析临时_"
    }
}
