/*
 * Stores 139 cloud accounts from a pasted web cookie, keeping the cookie, the authorization value
 * taken from it and a nickname. saveC139Account checks the cookie only locally through
 * authorizationOf, then asks the API for a nickname and upserts into the slot picked by
 * resolveAccountSlot. getAuthorization gives share resolution its credential, and logout removes
 * the primary row and promotes the first remaining one.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.C139AccountDao
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.C139Api
import kotlinx.coroutines.flow.Flow
import java.util.Base64

/**
 * 139 云盘账号。登录凭据是网页 Cookie；接口用的是 Cookie 里 `authorization` 项（`Basic` 加
 * Base64 的 `平台:手机号:令牌`），保存时从 Cookie 里取出；昵称取自账号信息，取不到时为其中的手机号。
 */
class C139AccountRepository(private val dao: C139AccountDao, private val api: C139Api = C139Api()) {

    fun observeAccount(): Flow<C139AccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): C139AccountEntity? = dao.getAccount()

    /** 当前账号的 authorization（接口凭据），未登录时为 null。 */
    suspend fun getAuthorization(): String? = dao.getAccount()?.authorization?.takeIf { it.isNotBlank() }

    /** 从 [cookie] 取出 authorization 保存为账号；Cookie 里没有可用的 authorization 时返回 false。 */
    suspend fun saveC139Account(cookie: String, addNew: Boolean = false): Boolean {
        val authorization = authorizationOf(cookie) ?: return false
        // A failed or blank nickname lookup falls back to the middle part of the decoded
        // authorization, or to an empty string if that is missing too.
        val nickname = runCatching { api.getNickname(authorization) }.getOrDefault("").ifBlank { accountOf(authorization).orEmpty() }
        // A new slot is requested only when addNew is set and an account already exists, so the
        // first account saved never takes the new-account path.
        val slot = resolveAccountSlot("c139", dao.getAccount(), addNew && dao.getAccounts().isNotEmpty())
        dao.upsert(
            C139AccountEntity(
                id = slot.id,
                cookie = cookie.trim(),
                nickname = nickname,
                authorization = authorization,
                isPrimary = slot.isPrimary,
                remark = slot.remark,
            ),
        )
        return true
    }

    /** 退出当前账号：删掉主账号，余下的第一个账号成为主账号。 */
    suspend fun logout() {
        dao.getAccount()?.let { dao.deleteById(it.id) }
        // This runs even when there was no primary row, so any leftover account is still promoted.
        dao.getAccounts().firstOrNull()?.let { dao.setPrimary(it.id) }
    }

    companion object {
        /** Cookie 中的 authorization（`Basic ...`），解不出三段时为 null。 */
        fun authorizationOf(cookie: String): String? {
            // The key is matched ignoring case, and substringAfter cuts at the first '=', so
            // Base64 padding survives: authorization=abc== gives abc==. A leading Basic or its
            // URL-encoded form Basic%20 is removed, leaving the bare Base64.
            val raw = cookie.split(';').map { it.trim() }.firstOrNull { it.startsWith("authorization=", true) }
                ?.substringAfter('=')?.removePrefix("Basic ")?.removePrefix("Basic%20")?.trim() ?: return null
            // The prefix is added back, so a non-null result always starts with "Basic ".
            return if (accountOf(raw) != null) "Basic $raw" else null
        }

        private fun accountOf(authorization: String): String? = runCatching {
            // With limit 3 the last part may itself contain colons. Decoded text p:n:t yields n,
            // while invalid Base64, fewer than three parts or any blank part gives null.
            String(Base64.getDecoder().decode(authorization.removePrefix("Basic ").trim())).split(":", limit = 3)
        }.getOrNull()?.takeIf { it.size == 3 && it.none(String::isBlank) }?.get(1)
    }
}
