/*
 * Keeps Baidu accounts in BaiduAccountDao. A cookie is stored only after BaiduApi.getUserInfo
 * accepts it, in the slot chosen by resolveAccountSlot, and reads come from the dao's current
 * account.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.BaiduAccountDao
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.BaiduApi
import kotlinx.coroutines.flow.Flow

/** 百度网盘账号：Cookie 经接口校验（取得昵称）后保存；可有多个账号，主账号在用。 */
class BaiduAccountRepository(
    private val dao: BaiduAccountDao,
    private val api: BaiduApi,
) {
    fun observeAccount(): Flow<BaiduAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): BaiduAccountEntity? = dao.getAccount()

    /**
     * A blank stored cookie is treated as no cookie.
     */
    suspend fun getActiveCookie(): String? = dao.getAccount()?.cookie?.takeIf { it.isNotBlank() }

    /**
     * 校验并保存 Cookie：[addNewAccount] 且已有账号时另存为新账号，否则覆盖当前主账号。
     * Cookie 无效时不保存，返回 false。
     */
    suspend fun saveBaiduAccount(cookie: String, addNewAccount: Boolean = false): Boolean {
        val trimmed = cookie.trim()
        if (trimmed.isEmpty()) return false
        // A cookie the API rejects is not stored; only the trimmed form is saved.
        val user = api.getUserInfo(trimmed) ?: return false
        val slot = resolveAccountSlot("baidu", dao.getAccount(), addNewAccount)
        dao.upsert(BaiduAccountEntity(slot.id, trimmed, user.nickname, System.currentTimeMillis(), slot.isPrimary, slot.remark))
        return true
    }

    /** 退出当前（主）账号：删掉它，余下账号中的第一个成为主账号。 */
    suspend fun logout() {
        val current = dao.getAccount() ?: return
        BaiduAccountDeleter(dao)(current.id)
        // If no accounts remain, no account is made primary.
        dao.getAccounts().firstOrNull()?.let { dao.setPrimary(it.id) }
    }
}
