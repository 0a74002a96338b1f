/*
 * Resolves iLanzou shares without a login, listing files and building download URLs from the share
 * id and extraction code. createSession lists the root once to get the title and stores the code
 * as stoken. Only cleanupTempDir needs an account, and it gets the token from accounts.withToken
 * rather than from its credential argument.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.ILanzouApiException
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession

/**
 * 蓝奏云优享版分享（www.ilanzou.com/s/<id>）：凭分享 id 与提取码免登录列出与下载；会话的 stoken 是
 * 提取码。清理临时目录用当前账号（[accounts]）的 appToken。
 */
class ILanzouResolveRepository(
    private val api: ILanzouApi,
    private val accounts: ILanzouAccountRepository,
) : ShareResolveRepository {

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        val parsed = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.ILANZOU }
            ?: throw ILanzouApiException("不是蓝奏云优享版分享链接")
        val code = password?.takeIf { it.isNotBlank() } ?: parsed.pwd.orEmpty()
        // listShare returns a title and a file list; only the title is kept, and a wrong code
        // fails the session.
        ShareSession(parsed.id, code, api.listShare(parsed.id, code, "0").first)
    }

    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        // A blank parentId means the root, "0".
        api.listShare(session.shareId, session.stoken, parentId.ifBlank { "0" }).second
    }

    /** 分享里一个文件的下载地址。 */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile): Result<DownloadLink> = runCatching {
        DownloadLink(file.fid, file.fname, api.shareDownloadUrl(session.shareId, session.stoken, file.fid), file.fsize)
    }

    override suspend fun cleanupTempDir(dirFid: String, credential: String) {
        // Going through withToken refreshes an expired token once, and any failure is dropped.
        runCatching { accounts.withToken { api.delete(it, listOf(dirFid)) } }
    }
}
