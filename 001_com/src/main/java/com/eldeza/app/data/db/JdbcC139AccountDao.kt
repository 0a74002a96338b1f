/*
 * Keeps accounts in a single JDBC table by giving a JdbcAccountTable the column list, a row
 * reader, a statement binder and a primary-flag selector. Live reads come from the table's rows
 * flow, while every write and one-shot query runs inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Pure JDBC implementation of [C139AccountDao].
 *
 * [observeAccount] emits the row marked as primary, or the first row when
 * none is marked; the full list is exposed via [C139AccountDao.getAccounts] /
 * [C139AccountDao.observeAccounts].
 */
internal class JdbcC139AccountDao(conn: Connection) : C139AccountDao {
    /**
     * bind fills parameters 1 to 7 in the same order as columns, so adding or reordering a column
     * means changing both. If reading isPrimary fails, read treats the row as primary; if reading
     * remark fails, it uses an empty string.
     */
    private val table = JdbcAccountTable(
        conn = conn,
        table = "c139_account",
        columns = listOf("id", "cookie", "nickname", "authorization", "updatedAt", "isPrimary", "remark"),
        read = { rs ->
            C139AccountEntity(
                id = rs.getString("id"),
                cookie = rs.getString("cookie"),
                nickname = rs.getString("nickname"),
                authorization = rs.getString("authorization"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        bind = { stmt, e ->
            stmt.setString(1, e.id)
            stmt.setString(2, e.cookie)
            stmt.setString(3, e.nickname)
            stmt.setString(4, e.authorization)
            stmt.setLong(5, e.updatedAt)
            stmt.setInt(6, if (e.isPrimary) 1 else 0)
            stmt.setString(7, e.remark)
        },
        primaryOf = { it.isPrimary },
    )

    /**
     * For rows [a (not primary), b (primary)] this emits b. For an empty list it emits null.
     */
    override fun observeAccount(): Flow<C139AccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    override fun observeAccounts(): Flow<List<C139AccountEntity>> = table.rows

    override suspend fun upsert(account: C139AccountEntity) {
        dbIo { table.upsert(account) }
    }

    /**
     * The row chosen here comes from the table's primary(), which was given primaryOf, not from
     * the fallback rule above.
     */
    override suspend fun getAccount(): C139AccountEntity? =
        dbIo { table.primary() }

    override suspend fun getAccounts(): List<C139AccountEntity> =
        dbIo { table.loadAll() }

    override suspend fun setPrimary(id: String) {
        dbIo { table.setPrimary(id) }
    }

    override suspend fun updateRemark(id: String, remark: String) {
        dbIo { table.updateRemark(id, remark) }
    }

    override suspend fun deleteById(id: String) {
        dbIo { table.deleteById(id) }
    }

    override suspend fun clear() {
        dbIo { table.clear() }
    }
}
