/*
 * Stores Lanzou accounts in the lanzou_account table by handing a column list, a row reader and a
 * statement binder to JdbcAccountTable, which does the queries. The read-side flows reuse t.rows
 * directly or mapped, while every suspend operation wraps one table call in dbIo. Rows are keyed
 * by id, and the isPrimary flag marks which account the single-account calls return.
 */
package com.eldeza.app.data.db

import java.sql.Connection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 蓝奏账号表（主键 id；保留旧单账号的响应式/单条语义）。 */
internal class JdbcLanzouAccountDao(conn: Connection) : LanzouAccountDao {

    /**
     * The bind indices 1 to 6 must follow the order of columns. If reading isPrimary or remark
     * throws, the row still loads as primary with an empty remark, so several rows can claim
     * primary and observeAccount picks the first.
     */
    private val t = JdbcAccountTable(
        conn = conn,
        table = "lanzou_account",
        columns = listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        read = { rs ->
            LanzouAccountEntity(
                id = rs.getString("id"),
                cookie = rs.getString("cookie"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        bind = { ps, a ->
            ps.setString(1, a.id); ps.setString(2, a.cookie); ps.setString(3, a.nickname)
            ps.setLong(4, a.updatedAt); ps.setInt(5, if (a.isPrimary) 1 else 0)
            ps.setString(6, a.remark)
        },
        primaryOf = { it.isPrimary },
    )

    /** 发出主账号；没有标记为主账号时发出第一个账号。 */
    override fun observeAccount(): Flow<LanzouAccountEntity?> =
        t.rows.map { it.firstOrNull { a -> a.isPrimary == true } ?: it.firstOrNull() }

    /**
     * Emits the full row list unfiltered, so callers can see every row that claims primary.
     */
    override fun observeAccounts(): Flow<List<LanzouAccountEntity>> = t.rows

    override suspend fun upsert(account: LanzouAccountEntity) = dbIo { t.upsert(account) }

    /**
     * Leaves the choice of primary to the table helper through primaryOf, not to the
     * first-or-fallback rule in observeAccount.
     */
    override suspend fun getAccount(): LanzouAccountEntity? = dbIo { t.primary() }

    override suspend fun getAccounts(): List<LanzouAccountEntity> = dbIo { t.loadAll() }

    override suspend fun setPrimary(id: String) = dbIo { t.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) = dbIo { t.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { t.deleteById(id) }

    /**
     * Once t.rows shows the empty table, observeAccount emits null, because both of its
     * firstOrNull calls find nothing.
     */
    override suspend fun clear() = dbIo { t.clear() }
}
