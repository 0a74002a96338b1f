/*
 * Resolves Lanzou shares without a login by working with share page URLs. createSession rebuilds
 * the page URL from the pasted link's scheme and host plus the parsed id, and stores the
 * extraction code as stoken. pageOf turns folder and file ids into page URLs on that same host.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.LanzouApiException
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 蓝奏云分享：不需登录。会话的 shareId 是分享页地址，stoken 是提取码；子文件夹以其分享页 id 打开。
 * 下载地址由文件页取得（[LanzouApi.fileDownloadUrl]），不转存，所以没有临时目录要清理。
 */
class LanzouResolveRepository(private val api: LanzouApi) : ShareResolveRepository {

    override suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession> = runCatching {
        val parsed = ShareLinkParser.parse(text)?.takeIf { it.platform == SharePlatform.LANZOU }
            ?: throw LanzouApiException("不是蓝奏云分享链接")
        val url = ShareLinkParser.urlFrom(text)!!.toHttpUrl().let { "${it.scheme}://${it.host}/${parsed.id}" }
        val pwd = password?.takeIf { it.isNotBlank() } ?: parsed.pwd.orEmpty()
        // The first part of the listing pair becomes the session title.
        ShareSession(url, pwd, api.listShareFolder(url, pwd).first)
    }

    override suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>> = runCatching {
        api.listShareFolder(pageOf(session, parentId), session.stoken).second
    }

    /** 分享里一个文件的下载地址。 */
    suspend fun getDownloadLink(session: ShareSession, file: ShareFile): Result<DownloadLink> = runCatching {
        DownloadLink(file.fid, file.fname, api.fileDownloadUrl(pageOf(session, file.fid), session.stoken), file.fsize)
    }

    /**
     * There is nothing to delete, because downloads are never copied into a drive.
     */
    override suspend fun cleanupTempDir(dirFid: String, credential: String) = Unit

    private fun pageOf(session: ShareSession, id: String): String =
        if (id == "0" || id.isBlank()) session.shareId else session.shareId.toHttpUrl().resolve("/$id").toString()
}
