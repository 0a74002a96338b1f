/*
 * Resolves Baidu share links into sessions, lists their files, copies files into the user's drive
 * and produces download links. createSession must run first, and the share id and randsk it stores
 * are sent back by every later call. getDownloadLink saves the file into a fresh folder and
 * returns that folder in the link, so the downloader must later pass it to cleanupTempDir.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession

/**
 * 百度网盘分享：会话的 `shareId` 是链接 /s/1 之后的部分，`stoken` 是验证提取码后得到的访问凭据
 * （randsk）。百度分享不能免登录下载：取下载地址时先把文件转存进自己网盘的临时目录，
 * 下载后由 [cleanupTempDir] 删掉该目录。
 */
class BaiduResolveRepository(private val api: BaiduApi) : ShareResolveRepository {

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        val share = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.BAIDU }
            ?: throw IllegalArgumentException("不是百度网盘分享链接")
        // A non-blank typed password wins over the code parsed from the link; with neither, an
        // empty code is sent.
        val info = api.verifyShare(share.id, password?.takeIf { it.isNotBlank() } ?: share.pwd.orEmpty(), credential)
        ShareSession(share.id, info.randsk, info.title)
    }

    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        api.listShareFiles(session.shareId, parentId, session.stoken, credential)
    }

    /** 把分享里的 [files] 转存到自己网盘的 [destDir]。 */
    suspend fun saveToDrive(session: ShareSession, files: List<ShareFile>, credential: String, destDir: String = "/"): Result<List<ShareFile>> = runCatching {
        requireLogin(credential)
        // The share details are fetched again for each transfer from the id and randsk, then
        // passed to the transfer call together with the chosen files.
        api.transfer(api.shareInfo(session.shareId, session.stoken, credential), files, destDir, credential)
    }

    /** 分享里文件的下载地址：转存进临时目录后取自己网盘的地址，[DownloadLink.cleanupDirFid] 为该目录。 */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile, credential: String): Result<DownloadLink> = runCatching {
        requireLogin(credential)
        // The millisecond suffix gives each download its own folder name under the drive root.
        val temp = api.createFolder("/", "$TEMP_DIR_PREFIX${System.currentTimeMillis()}", credential)
        try {
            // single() fails unless the transfer reports exactly one saved file, and that failure
            // goes to the catch below.
            val saved = saveToDrive(session, listOf(file), credential, temp.fidToken).getOrThrow().single()
            api.getDownloadLink(saved, credential).copy(cleanupDirFid = temp.fidToken)
        } catch (e: Exception) {
            // Deleting the folder is best effort, so its own failure is dropped and the original
            // error is the one rethrown.
            runCatching { api.delete(listOf(temp.fidToken), credential) }
            throw e
        }
    }

    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        // Errors are swallowed, so the caller is not told when a folder could not be deleted.
        runCatching { api.delete(listOf(dirFid), credential) }
    }

    private fun requireLogin(credential: String) {
        if (credential.isBlank()) throw IllegalStateException("请先登录百度网盘")
    }

    companion object {
        const val TEMP_DIR_PREFIX = "YunX临时_"
    }
}
