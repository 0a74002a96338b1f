package com.eldeza.app.data.repository

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession

/**
 * 分享链接解析：各网盘的 *ResolveRepository 都实现它，解析流程（含 Orb）按这一组调用使用。
 * [credential] 是当前登录账号的凭证（Cookie 或 token），未登录时为空串。
 */
interface ShareResolveRepository {
    /** 由分享链接文本（及提取码）建立会话。 */
    suspend fun createSession(text: String, password: String?, credential: String): Result<ShareSession>

    /** 列出分享中 [parentId] 目录下的文件；根目录为 "0"（百度为空串）。 */
    suspend fun listFiles(session: ShareSession, parentId: String, credential: String): Result<List<ShareFile>>

    /** 删除取下载链接时转存进网盘的临时目录。 */
    suspend fun cleanupTempDir(dirFid: String, credential: String)
}
