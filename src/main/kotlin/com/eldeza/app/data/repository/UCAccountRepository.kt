/*
 * Manages the UC cookie accounts with exactly the same flow as the Quark repository, through
 * `CookieAccounts`. Only the DAO, the entity type and the "uc" id prefix differ.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.UCAccountDao
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.network.UCApi
import kotlinx.coroutines.flow.Flow

/** UC 网盘账号：与夸克同一套 Cookie 账号逻辑（[CookieAccounts]）。 */
class UCAccountRepository(private val dao: UCAccountDao, private val api: UCApi) {
    /**
     * Each write creates a fresh `UCAccountEntity` stamped with the current time, mirroring the
     * Quark binding.
     */
    private val store = CookieAccounts(
        api, "uc", { it.cookie },
        accounts = { dao.getAccounts() },
        upsert = { id, cookie, nickname, primary, remark -> dao.upsert(UCAccountEntity(id, cookie, nickname, System.currentTimeMillis(), primary, remark)) },
        setPrimary = { dao.setPrimary(it) },
        delete = { dao.deleteById(it) },
    )

    fun observeAccount(): Flow<UCAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): UCAccountEntity? = dao.getAccount()

    /**
     * Reads the stored cookie without refreshing it. A blank cookie becomes null.
     */
    suspend fun getActiveCookie(): String? = getAccount()?.cookie?.takeIf { it.isNotBlank() }

    suspend fun getFreshCookie(): String? = store.fresh(getAccount())

    /**
     * Returns false for a blank cookie or when the nickname check fails.
     */
    suspend fun saveUCAccount(cookie: String, addNewAccount: Boolean = false): Boolean = store.save(cookie, addNewAccount)

    suspend fun logout() = store.logout(getAccount())

    /**
     * Delegates to `logout`, so it deletes the current account and promotes the first remaining
     * one.
     */
    suspend fun logoutUC() = logout()
}
