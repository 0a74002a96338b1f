/*
 * Manages iLanzou accounts that log in with account and password; the password is kept so the app
 * can log in again without asking. login stores the token, uuid, user id and nickname, and
 * refreshToken repeats login for the primary account. withToken wraps API calls so that one
 * expired-token error triggers a refresh and a single retry.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.ILanzouAccountDao
import com.eldeza.app.data.db.ILanzouAccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.ILanzouApiException
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * 蓝奏云优享版账号：账号密码登录得到 appToken / uuid / userId，密码留作 appToken 过期后重新登录
 * （[refreshToken]）。
 */
class ILanzouAccountRepository(
    private val dao: ILanzouAccountDao,
    private val api: ILanzouApi,
) {
    fun observeAccount(): Flow<ILanzouAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): ILanzouAccountEntity? = dao.getAccount()

    /** 当前账号的 appToken（优享版的访问凭据）。 */
    suspend fun getActiveCookie(): String? = dao.getAccount()?.appToken?.takeIf { it.isNotBlank() }

    /** 登录并保存；失败时带服务端的说明。 */
    suspend fun login(account: String, password: String, addNewAccount: Boolean): Result<ILanzouAccountEntity> = runCatching {
        val existing = dao.getAccounts().firstOrNull { it.account == account }
        // A known account keeps its uuid across logins, so the server sees the same value each
        // time; only a new account gets a fresh one.
        val uuid = existing?.uuid ?: UUID.randomUUID().toString()
        val (token, userId) = api.login(account, password, uuid)
        val nickname = runCatching { api.getNickname(token) }.getOrDefault("").ifBlank { account }
        // An existing row is always updated in place, and addNewAccount is ignored for it.
        val slot = if (existing != null) resolveAccountSlot("ilanzou", existing, false) else resolveAccountSlot("ilanzou", dao.getAccount(), addNewAccount)
        ILanzouAccountEntity(slot.id, token, uuid, account, password, userId, nickname, isPrimary = slot.isPrimary, remark = slot.remark)
            .also { dao.upsert(it) }
    }

    /** appToken 过期时用保存的账号密码重新登录，返回新的 appToken；不能重新登录时抛出原因。 */
    suspend fun refreshToken(): String {
        val current = dao.getAccount() ?: throw ILanzouApiException("请先登录蓝奏云优享版")
        // With the same account and false, the existing row is overwritten with the new token.
        return login(current.account, current.password, false).getOrElse {
            throw ILanzouApiException("登录已过期，请重新登录（${it.message}）", ILanzouApi.TOKEN_EXPIRED)
        }.appToken
    }

    /** 带 appToken 调用 [block]；服务端答登录过期时重新登录一次再调用。 */
    suspend fun <T> withToken(block: suspend (String) -> T): T {
        val token = getActiveCookie() ?: throw ILanzouApiException("请先登录蓝奏云优享版")
        return try {
            block(token)
        } catch (e: ILanzouApiException) {
            // Only TOKEN_EXPIRED leads to a retry, and only one; an error from the second call
            // propagates.
            if (e.code != ILanzouApi.TOKEN_EXPIRED) throw e
            block(refreshToken())
        }
    }

    /** 退出当前（主）账号；还有其他账号时由第一个接任主账号。 */
    suspend fun logout() {
        // With no primary row nothing changes.
        val current = dao.getAccount() ?: return
        dao.deleteById(current.id)
        dao.getAccounts().firstOrNull()?.let { dao.setPrimary(it.id) }
    }
}
