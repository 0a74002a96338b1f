/*
 * Wraps the video account DAO. It exposes account lists and each platform's login state as flows
 * and reads the active cookie. Before upserting, it checks a cookie with the platform's parser and
 * stores it in a slot chosen by resolveAccountSlot. The other methods pass straight to the DAO,
 * keyed by platform.name.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.VideoAccountDao
import com.eldeza.app.data.db.VideoAccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.video.VideoParsers
import com.eldeza.app.data.network.video.VideoPlatform
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 视频账号仓库：登录态的持久化 + 活跃 cookie 取值。
 */
class VideoAccountRepository(private val dao: VideoAccountDao) {

    fun observeAccounts(): Flow<List<VideoAccountEntity>> = dao.observeAccounts()

    /** 某平台的所有账号。 */
    fun observeAccountsOf(platform: VideoPlatform): Flow<List<VideoAccountEntity>> =
        dao.observeAccountsOf(platform.name)

    /**
     * Rows whose platform string fromName cannot map are dropped. Each platform keeps only the
     * first entity in the DAO's emitted order.
     */
    fun observeLoginState(): Flow<Map<VideoPlatform, VideoAccountEntity>> =
        dao.observeAccounts().map { list ->
            list.groupBy { VideoPlatform.fromName(it.platform) }
                .mapNotNull { (p, accounts) -> p?.let { it to accounts.first() } }
                .toMap()
        }

    /** 平台当前活跃账号的 cookie，没有则返回空串。 */
    suspend fun activeCookie(platform: VideoPlatform): String =
        dao.getActive(platform.name)?.cookie.orEmpty()

    /**
     * 校验并保存一条账号。校验通过才入库，成功返回校验得到的用户名，否则 null。
     * [newAccount] 为 true 且该平台已有账号时另存为新账号；写入的槽位由 resolveAccountSlot 决定。
     */
    suspend fun save(platform: VideoPlatform, cookie: String, newAccount: Boolean = false): String? {
        // Trimming comes before the blank check, so a whitespace-only cookie returns null without
        // touching the DAO.
        val trimmed = cookie.trim()
        if (trimmed.isBlank()) return null
        // A missing parser or a failed validation returns null, and nothing is written.
        val parser = VideoParsers.of(platform) ?: return null
        val username = parser.validateCookie(trimmed) ?: return null
        val count = dao.countOf(platform.name)
        val active = dao.getActive(platform.name)
        // newAccount is passed as false when the platform has no accounts yet, so the first save
        // never asks for a new slot.
        val slot = resolveAccountSlot(platform.name, active, newAccount && count > 0)
        dao.upsert(
            VideoAccountEntity(
                id = slot.id,
                platform = platform.name,
                cookie = trimmed,
                username = username,
                updatedAt = System.currentTimeMillis(),
                isPrimary = slot.isPrimary,
                remark = slot.remark
            )
        )
        // The returned name comes from validation, not from a read back of the stored row.
        return username
    }

    /** 把 [id] 设为该平台主账号。 */
    suspend fun setPrimary(platform: VideoPlatform, id: String) = dao.setPrimary(platform.name, id)

    /** 修改账号备注。 */
    suspend fun updateRemark(id: String, remark: String) = dao.updateRemark(id, remark)

    /**
     * Deletes by id alone, with no platform check.
     */
    suspend fun remove(id: String) = dao.deleteById(id)

    /** 清空该平台所有账号。 */
    suspend fun removeAll(platform: VideoPlatform) = dao.clearPlatform(platform.name)
}
