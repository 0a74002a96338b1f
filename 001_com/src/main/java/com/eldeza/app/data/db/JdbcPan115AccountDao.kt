/*
 * Adapts a generic JDBC account table to Pan115AccountDao by giving it the column list, a row
 * reader, a statement binder and a primary-flag selector. Every DAO method then delegates to that
 * table. Suspending calls run inside dbIo, and the observe methods reuse the table's rows flow.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private class JdbcPan115AccountDao(conn: Connection) : Pan115AccountDao {

    /**
     * The reader falls back to isPrimary = true and an empty remark when those columns cannot be
     * read. Binder indexes 1 to 6 follow the column list order.
     */
    private val table = JdbcAccountTable(
        conn,
        "pan115_account",
        listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        { rs ->
            Pan115AccountEntity(
                id        = rs.getString("id"),
                cookie    = rs.getString("cookie"),
                nickname  = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark    = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        { ps, e ->
            ps.setString(1, e.id)
            ps.setString(2, e.cookie)
            ps.setString(3, e.nickname)
            ps.setLong(4, e.updatedAt)
            // Stored as 1 or 0, which matches the reader's nonzero test.
            ps.setInt(5, if (e.isPrimary) 1 else 0)
            ps.setString(6, e.remark)
        },
        { e -> e.isPrimary }
    )

    /**
     * Prefers a primary row, else the first row, and emits null when the list is empty.
     */
    override fun observeAccount(): Flow<Pan115AccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    override fun observeAccounts(): Flow<List<Pan115AccountEntity>> = table.rows

    override suspend fun upsert(account: Pan115AccountEntity) = dbIo { table.upsert(account) }
    override suspend fun getAccount(): Pan115AccountEntity? = dbIo { table.primary() }
    override suspend fun getAccounts(): List<Pan115AccountEntity> = dbIo { table.loadAll() }
    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = dbIo { table.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }
    override suspend fun clear() = dbIo { table.clear() }
}
