/*
 * Exposes the accounts in the pan115_account table through the Pan115AccountDao interface. It sets
 * up one JdbcAccountTable with the column list, a row reader, a parameter binder and a
 * primary-flag accessor. Every operation then goes to that table object. Suspending calls are
 * wrapped in dbIo, and the observe methods read or map the table's rows flow.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The connection is passed straight to the table helper and is not kept as a field here, so all
 * SQL for this DAO runs through that helper.
 */
internal class JdbcPan115AccountDao(conn: Connection) : Pan115AccountDao {

    /**
     * The parameter indices in bind follow the order of columns, so adding or reordering a column
     * means changing both. isPrimary is stored as 1 or 0, and any nonzero value reads back as
     * true.
     */
    private val table = JdbcAccountTable(
        conn = conn,
        table = "pan115_account",
        columns = listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        read = { rs ->
            Pan115AccountEntity(
                id = rs.getString("id"),
                cookie = rs.getString("cookie"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                // Fall back to defaults when these columns can't be read
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault("")
            )
        },
        bind = { ps, a ->
            ps.setString(1, a.id)
            ps.setString(2, a.cookie)
            ps.setString(3, a.nickname)
            ps.setLong(4, a.updatedAt)
            ps.setInt(5, if (a.isPrimary) 1 else 0)
            ps.setString(6, a.remark)
        },
        primaryOf = { it.isPrimary }
    )

    /**
     * Picks the first row flagged primary, else the first row, else null when there are no rows.
     * For example, rows [A(isPrimary=false), B(isPrimary=true)] emit B, while [A(false), C(false)]
     * emit A.
     */
    override fun observeAccount(): Flow<Pan115AccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    override fun observeAccounts(): Flow<List<Pan115AccountEntity>> = table.rows

    override suspend fun upsert(account: Pan115AccountEntity) = dbIo { table.upsert(account) }

    /**
     * Reads through table.primary() inside dbIo instead of taking a value from the rows flow.
     */
    override suspend fun getAccount(): Pan115AccountEntity? =
        dbIo { table.primary() }

    override suspend fun getAccounts(): List<Pan115AccountEntity> =
        dbIo { table.loadAll() }

    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) =
        dbIo { table.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }

    override suspend fun clear() = dbIo { table.clear() }
}
