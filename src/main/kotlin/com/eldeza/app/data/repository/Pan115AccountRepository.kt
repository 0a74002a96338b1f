/*
 * Keeps 115 accounts as cookies that must pass a nickname lookup before they are saved. saveCookie
 * writes the row with the nickname and the current time. logout removes the primary account and
 * promotes the first remaining one.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan115AccountDao
import com.eldeza.app.data.db.Pan115AccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.Pan115Api
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow

/** 115 网盘账号：Cookie 经接口校验（取得昵称）后保存；可有多个账号，主账号在用。 */
class Pan115AccountRepository(
    private val dao: Pan115AccountDao,
    private val api: Pan115Api,
) {
    fun observeAccount(): Flow<Pan115AccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): Pan115AccountEntity? = dao.getAccount()

    suspend fun getActiveCookie(): String? = dao.getAccount()?.cookie?.takeIf { it.isNotBlank() }

    /**
     * 校验并保存 Cookie：[addAccount] 且已有账号时另存为新账号，否则覆盖当前主账号。
     * Cookie 无效时不保存，返回 false。
     */
    suspend fun saveCookie(cookie: String, addAccount: Boolean = false): Boolean {
        val trimmed = cookie.trim()
        // Blank input is rejected before any network call.
        if (trimmed.isEmpty()) return false
        // Cancellation is rethrown so that a cancelled coroutine is not reported as an invalid
        // cookie; any other failure returns false.
        val nickname = runCatching { api.fetchNickname(trimmed) }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return false
        val slot = resolveAccountSlot("pan115", dao.getAccount(), addAccount)
        dao.upsert(Pan115AccountEntity(slot.id, trimmed, nickname, System.currentTimeMillis(), slot.isPrimary, slot.remark))
        return true
    }

    /** 退出当前（主）账号：删掉它，余下账号中的第一个成为主账号。 */
    suspend fun logout() {
        val current = dao.getAccount() ?: return
        Pan115AccountDeleter(dao)(current.id)
        // This is reached only after a primary has been deleted.
        dao.getAccounts().firstOrNull()?.let { Pan115AccountPrimarySetter(dao)(it.id) }
    }
}
