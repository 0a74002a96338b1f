/*
 * Manages cookie accounts for several video platforms through the DAO, exposing them as flows and
 * as a map from each platform to its first account. Saving trims the cookie, has the platform's
 * parser validate it and return a nickname, then lets resolveAccountSlot choose the id, primary
 * flag and remark before upserting. The remaining methods pass straight to the DAO by platform
 * name or account id.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.db.VideoAccountDao
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.network.video.VideoParsers
import com.eldeza.app.data.network.video.VideoPlatform
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 多视频平台账号仓库：管理各平台的 Cookie 账号，
 * 写入前通过对应平台的解析器校验 Cookie。
 */
class VideoAccountRepository(private val dao: VideoAccountDao) {

    fun observeAccounts(): Flow<List<VideoAccountEntity>> = dao.observeAccounts()

    fun observeAccountsOf(platform: VideoPlatform): Flow<List<VideoAccountEntity>> =
        dao.observeAccountsOf(platform.name)

    /** 登录状态：平台 → 该平台账号列表中的第一个账号（无法识别的平台被忽略） */
    fun observeLoginState(): Flow<Map<VideoPlatform, VideoAccountEntity>> =
        dao.observeAccounts().map { list ->
            list.groupBy { VideoPlatform.fromName(it.platform) }
                .mapNotNull { (p, entries) -> p?.let { it to entries.first() } }
                .toMap()
        }

    /**
     * Yields an empty string when the platform has no active account.
     */
    suspend fun activeCookie(platform: VideoPlatform): String =
        dao.getActive(platform.name)?.cookie.orEmpty()

    /**
     * 校验并写入新的 Cookie。
     * @param newAccount true = 已有账号时追加新账号；false = 覆盖当前 active 账号
     * @return 昵称（成功）/ null（Cookie 为空、无效或平台无解析器）
     */
    suspend fun save(
        platform: VideoPlatform,
        cookie: String,
        newAccount: Boolean = false
    ): String? {
        val trimmed = cookie.trim()
        if (trimmed.isBlank()) return null
        // A missing parser or a failed validation returns null before any database read or write.
        val nick = VideoParsers.of(platform)?.validateCookie(trimmed) ?: return null
        val existingCount = dao.countOf(platform.name)
        val current = dao.getActive(platform.name)
        // The flag is true only when a new account is requested and the platform already has one;
        // for example, newAccount = true with a count of 0 passes false.
        val slot = resolveAccountSlot(
            platform.name,
            current,
            newAccount && existingCount > 0
        )
        dao.upsert(
            VideoAccountEntity(
                id = slot.id,
                platform = platform.name,
                cookie = trimmed,
                nickname = nick,
                updatedAt = System.currentTimeMillis(),
                isPrimary = slot.isPrimary,
                remark = slot.remark
            )
        )
        return nick
    }

    suspend fun setPrimary(platform: VideoPlatform, id: String) {
        dao.setPrimary(platform.name, id)
    }

    suspend fun updateRemark(id: String, remark: String) {
        dao.updateRemark(id, remark)
    }

    suspend fun remove(id: String) {
        dao.deleteById(id)
    }

    /**
     * Deletes every account of one platform, whereas remove deletes a single id.
     */
    suspend fun removeAll(platform: VideoPlatform) {
        dao.clearPlatform(platform.name)
    }
}
