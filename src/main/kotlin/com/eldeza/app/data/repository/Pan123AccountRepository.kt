/*
 * Stores 123 cloud accounts from a bearer token taken from a browser session. saveBrowserToken
 * strips the prefix and proves the token by fetching the user info. It then upserts the account
 * name and nickname into the chosen slot; logout drops the primary and promotes the first
 * remaining row.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan123AccountDao
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.Pan123Api
import kotlinx.coroutines.flow.Flow

/** 123 云盘账号：凭据是网页登录后存储里的 Bearer token，保存前用它取账号信息校验。 */
class Pan123AccountRepository(private val dao: Pan123AccountDao, private val api: Pan123Api) {

    fun observeAccount(): Flow<Pan123AccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): Pan123AccountEntity? = dao.getAccount()

    suspend fun getAccessToken(): String? = dao.getAccount()?.accessToken?.takeIf { it.isNotBlank() }

    suspend fun accessToken(): String? = getAccessToken()

    /**
     * 保存浏览器里取到的登录凭据（`Bearer xxx` 或 token 本身）；用它取不到账号信息（无效、过期或
     * 网络不通）时不保存，返回 false。
     */
    suspend fun saveBrowserToken(authorization: String, addNew: Boolean = false): Boolean {
        // "  Bearer abc  " becomes "abc", and a bare token passes through unchanged.
        val token = authorization.trim().removePrefix("Bearer ").trim()
        if (token.isBlank()) return false
        // Any failure returns false before anything is written.
        val user = runCatching { api.getUserInfo(token) }.getOrElse { return false }
        // A new slot is requested only when addNew is set and at least one account exists.
        val slot = resolveAccountSlot("pan123", dao.getAccount(), addNew && dao.getAccounts().isNotEmpty())
        dao.upsert(
            Pan123AccountEntity(
                id = slot.id,
                accessToken = token,
                account = user.account,
                nickname = user.nickname.ifBlank { user.account },
                isPrimary = slot.isPrimary,
                remark = slot.remark,
            ),
        )
        return true
    }

    /** 退出当前账号：删掉主账号，余下的第一个账号成为主账号。 */
    suspend fun logout() {
        dao.getAccount()?.let { dao.deleteById(it.id) }
        dao.getAccounts().firstOrNull()?.let { dao.setPrimary(it.id) }
    }
}
