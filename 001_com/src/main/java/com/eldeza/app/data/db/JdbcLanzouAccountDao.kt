/*
 * Exposes the lanzou_account table over a JDBC connection by handing a JdbcAccountTable the column
 * list, a row reader, a parameter binder and a primary-flag selector. Observers read the table's
 * rows Flow, while each suspend method forwards one call to the table inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private class JdbcLanzouAccountDao(
    conn: Connection
) : LanzouAccountDao {

    /**
     * The binder fills parameters 1 to 6 in the same order as the columns list, so adding,
     * removing or reordering a column means changing both places together.
     */
    private val table = JdbcAccountTable(
        conn = conn,
        table = "lanzou_account",
        columns = listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        read = { rs ->
            LanzouAccountEntity(
                id = rs.getString("id"),
                cookie = rs.getString("cookie"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                // Columns that cannot be read fall back to primary / empty remark
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault("")
            )
        },
        bind = { ps, it ->
            ps.setString(1, it.id)
            ps.setString(2, it.cookie)
            ps.setString(3, it.nickname)
            ps.setLong(4, it.updatedAt)
            ps.setInt(5, if (it.isPrimary) 1 else 0)
            ps.setString(6, it.remark)
        },
        primaryOf = { it.isPrimary }
    )

    /**
     * Picks the first row flagged primary, or else the first row, and emits null only when the
     * table is empty.
     */
    override fun observeAccount(): Flow<LanzouAccountEntity?> =
        table.rows.map { rows -> rows.firstOrNull { it.isPrimary } ?: rows.firstOrNull() }

    /**
     * Emits the table's rows unchanged, with no primary-first ordering applied here.
     */
    override fun observeAccounts(): Flow<List<LanzouAccountEntity>> =
        table.rows

    override suspend fun upsert(account: LanzouAccountEntity): Unit = dbIo {
        table.upsert(account)
    }

    override suspend fun getAccount(): LanzouAccountEntity? = dbIo {
        table.primary()
    }

    override suspend fun getAccounts(): List<LanzouAccountEntity> = dbIo {
        table.loadAll()
    }

    override suspend fun setPrimary(id: String): Unit = dbIo {
        table.setPrimary(id)
    }

    override suspend fun updateRemark(id: String, remark: String): Unit = dbIo {
        table.updateRemark(id, remark)
    }

    override suspend fun deleteById(id: String): Unit = dbIo {
        table.deleteById(id)
    }

    override suspend fun clear(): Unit = dbIo {
        table.clear()
    }
}
