/*
 * Saves Lanzou accounts as cookies, either pasted or returned by a password login. saveCookie is
 * the only path that writes rows. It checks the cookie by fetching login parameters and then
 * stores it with a nickname; login calls it and reads the saved row back.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.LanzouAccountDao
import com.eldeza.app.data.db.LanzouAccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.LanzouApi
import kotlinx.coroutines.flow.Flow

/**
 * 蓝奏云账号：以 Cookie 保存（直接粘贴，或账号密码登录后取得）。保存前用账号页校验 Cookie 并读昵称；
 * [addNewAccount] 为 true 时另存为新账号，否则替换当前账号的登录信息。
 */
class LanzouAccountRepository(
    private val dao: LanzouAccountDao,
    private val api: LanzouApi,
) {
    fun observeAccount(): Flow<LanzouAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): LanzouAccountEntity? = dao.getAccount()

    suspend fun getActiveCookie(): String? = dao.getAccount()?.cookie?.takeIf { it.isNotBlank() }

    /** Cookie 有效时保存并返回 true；无效或网络出错返回 false。 */
    suspend fun saveCookie(cookie: String, addNewAccount: Boolean = false): Boolean {
        val value = cookie.trim()
        // Any failure of the check, network errors included, is reported as an invalid cookie.
        val valid = runCatching { api.fetchLoginParams(value) }.getOrNull() ?: return false
        // A blank or failed nickname lookup falls back to the uid from the check.
        val nickname = runCatching { api.fetchNickname(value) }.getOrNull().orEmpty().ifBlank { valid.uid }
        val slot = resolveAccountSlot("lanzou", dao.getAccount(), addNewAccount)
        dao.upsert(LanzouAccountEntity(slot.id, value, nickname, isPrimary = slot.isPrimary, remark = slot.remark))
        return true
    }

    /** 账号密码登录；失败时带服务端的说明。 */
    suspend fun login(account: String, password: String, addNewAccount: Boolean): Result<LanzouAccountEntity> = runCatching {
        val cookie = api.login(account, password)
        check(saveCookie(cookie, addNewAccount)) { "登录失败，请稍后重试" }
        // The saved row is looked up by its cookie value, and the Result fails if none matches.
        dao.getAccounts().first { it.cookie == cookie }
    }

    /** 退出当前（主）账号；还有其他账号时由第一个接任主账号。 */
    suspend fun logout() {
        val current = dao.getAccount() ?: return
        dao.deleteById(current.id)
        // The first remaining row becomes the primary.
        dao.getAccounts().firstOrNull()?.let { dao.setPrimary(it.id) }
    }
}
