/*
 * Manages the Quark cookie account and shares its multi-account logic with the UC repository. Each
 * account is a database row, and the active one is whichever row the DAO returns. Reading uses the
 * DAO directly. Saving, refreshing and logging out go through the generic `CookieAccounts`, which
 * uses `QuarkApi` to check and renew cookies and writes back through the lambdas that bind it to
 * this DAO. A saved cookie is first validated by fetching its nickname. That nickname and the
 * existing rows then decide which account slot the cookie takes.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.MultiAccountEntity
import com.eldeza.app.data.db.QuarkAccountDao
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.resolveAccountSlot
import com.eldeza.app.data.network.QuarkApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow

/** 夸克网盘账号：Cookie 登录（校验并取昵称）、多账号、Cookie 续期存库、退出。 */
class QuarkAccountRepository(private val dao: QuarkAccountDao, private val api: QuarkApi) {
    /**
     * Binds the shared logic to the Quark table. Every write builds a whole new entity stamped
     * with `System.currentTimeMillis()`, so a row is replaced rather than patched.
     */
    private val store = CookieAccounts(
        api, "quark", { it.cookie },
        accounts = { dao.getAccounts() },
        upsert = { id, cookie, nickname, primary, remark -> dao.upsert(QuarkAccountEntity(id, cookie, nickname, System.currentTimeMillis(), primary, remark)) },
        setPrimary = { dao.setPrimary(it) },
        delete = { dao.deleteById(it) },
    )

    fun observeAccount(): Flow<QuarkAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): QuarkAccountEntity? = dao.getAccount()

    /**
     * Returns the stored cookie as it is, with no server round trip, unlike `getFreshCookie`. A
     * blank stored cookie counts as no cookie.
     */
    suspend fun getActiveCookie(): String? = getAccount()?.cookie?.takeIf { it.isNotBlank() }

    /** 当前账号的 Cookie，先让服务端续期，有变化时存库。 */
    suspend fun getFreshCookie(): String? = store.fresh(getAccount())

    /** 校验 [cookie] 并保存：[addNewAccount] 时另存一个账号（主账号不变），否则替换当前主账号；同昵称的账号直接更新。 */
    suspend fun saveQuarkAccount(cookie: String, addNewAccount: Boolean = false): Boolean = store.save(cookie, addNewAccount)

    /** 退出当前主账号，下一个账号成为主账号。 */
    suspend fun logout() = store.logout(getAccount())
}

/** 夸克 / UC 两种账号表共用的 Cookie 账号逻辑（两者的 DAO 形状相同，实体不同）。 */
internal class CookieAccounts<E : MultiAccountEntity>(
    private val api: QuarkApi,
    private val idPrefix: String,
    private val cookieOf: (E) -> String,
    private val accounts: suspend () -> List<E>,
    private val upsert: suspend (id: String, cookie: String, nickname: String, primary: Boolean, remark: String) -> Unit,
    private val setPrimary: suspend (String) -> Unit,
    private val delete: suspend (String) -> Unit,
) {
    /**
     * Trims the input, validates it by asking the API for its nickname, picks a slot from the
     * existing rows, and upserts. It returns false when the input is blank or the nickname call
     * fails, and nothing is written in either case.
     */
    suspend fun save(cookie: String, addNew: Boolean): Boolean {
        val raw = cookie.trim()
        if (raw.isEmpty()) return false
        // The nickname request doubles as validation. Cancellation is rethrown so the calling
        // coroutine still stops. Any other exception means an invalid cookie.
        val nickname = try {
            api.getNickname(raw)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        val all = accounts()
        // An empty nickname never matches, so accounts without a nickname are never merged with
        // each other.
        val same = all.firstOrNull { it.nickname == nickname && nickname.isNotEmpty() }
        // This is the primary row, or the first row when none is flagged primary. It is null only
        // when the table is empty.
        val current = all.firstOrNull { it.isPrimary } ?: all.firstOrNull()
        // A new slot is requested only when three things hold: the caller asked for one, no row
        // has the same nickname, and some row exists. For example, `addNew = true` on an empty
        // table passes false.
        val slot = resolveAccountSlot(idPrefix, same ?: current, addNew && same == null && current != null)
        // The value stored is what `api.currentCookie(raw)` returns, not the trimmed input itself.
        upsert(slot.id, api.currentCookie(raw), nickname, slot.isPrimary, slot.remark)
        return true
    }

    /**
     * Returns null when there is no account or its cookie is blank, and makes no network call in
     * that case.
     */
    suspend fun fresh(account: E?): String? {
        val cookie = cookieOf(account ?: return null).takeIf { it.isNotBlank() } ?: return null
        // `runCatching` also traps `CancellationException`, so it is rethrown explicitly. Any
        // other refresh failure falls back to the old cookie instead of null.
        val fresh = runCatching { api.refreshCookie(cookie) }.getOrElse { if (it is CancellationException) throw it; return cookie }
        // The row is written only when the server returned a different cookie. Its id, nickname,
        // primary flag and remark are kept.
        if (fresh != cookie) upsert(account.id, fresh, account.nickname, account.isPrimary, account.remark)
        return fresh
    }

    /**
     * Does nothing for a null account. The remaining rows are read after the delete, so the
     * removed account can never be re-promoted.
     */
    suspend fun logout(account: E?) {
        delete((account ?: return).id)
        accounts().firstOrNull()?.let { setPrimary(it.id) }
    }

}
