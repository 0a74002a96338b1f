/*
 * Adapts the generic JdbcAccountTable to QuarkAccountDao for the "quark_account" table. It
 * supplies the column list, a row-to-entity mapper, a statement binder and a primary-account
 * predicate. Read streams come from the table's rows flow, and each suspend call delegates one
 * table operation inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class JdbcQuarkAccountDao(conn: Connection) : QuarkAccountDao {
    private val t = JdbcAccountTable<QuarkAccountEntity>(
        conn,
        "quark_account",
        listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        { rs: ResultSet ->
            QuarkAccountEntity(
                id = rs.getString("id"),
                cookie = rs.getString("cookie"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        { ps: PreparedStatement, a: QuarkAccountEntity ->
            ps.setString(1, a.id)
            ps.setString(2, a.cookie)
            ps.setString(3, a.nickname)
            ps.setLong(4, a.updatedAt)
            // Bind indexes 1–6 must follow the column list order; the flag is stored as 1 or 0 to
            // match the mapper's nonzero test.
            ps.setInt(5, if (a.isPrimary) 1 else 0)
            ps.setString(6, a.remark)
        },
        { it: QuarkAccountEntity -> it.isPrimary },
    )

    /**
     * This prefers a primary row, else the first row, else null: [A, B(primary)] gives B, [A, C]
     * gives A.
     */
    override fun observeAccount(): Flow<QuarkAccountEntity?> =
        t.rows.map { rows -> rows.firstOrNull { it.isPrimary } ?: rows.firstOrNull() }

    override fun observeAccounts(): Flow<List<QuarkAccountEntity>> = t.rows
    override suspend fun upsert(account: QuarkAccountEntity) = dbIo { t.upsert(account) }
    override suspend fun getAccount(): QuarkAccountEntity? = dbIo { t.primary() }
    override suspend fun getAccounts(): List<QuarkAccountEntity> = dbIo { t.loadAll() }
    override suspend fun setPrimary(id: String) = dbIo { t.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = dbIo { t.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = dbIo { t.deleteById(id) }
    override suspend fun clear() = dbIo { t.clear() }
}
