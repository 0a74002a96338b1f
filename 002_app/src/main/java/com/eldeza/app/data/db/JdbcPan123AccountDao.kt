/*
 * Implements Pan123AccountDao over a JDBC connection by configuring a JdbcAccountTable for the
 * pan123_account table with a row reader and a statement binder. Observers read the table's rows
 * flow, and each suspend operation delegates to the table inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class JdbcPan123AccountDao(conn: Connection) : Pan123AccountDao {

    /**
     * Bind indices 1 to 7 follow the order of columns, so the two lists must change together. If
     * reading isPrimary or remark throws, the row gets isPrimary true or an empty remark instead.
     */
    private val table = JdbcAccountTable(
        conn = conn,
        table = "pan123_account",
        columns = listOf("id", "accessToken", "account", "nickname", "updatedAt", "isPrimary", "remark"),
        read = { rs ->
            Pan123AccountEntity(
                id = rs.getString("id"),
                accessToken = rs.getString("accessToken"),
                account = rs.getString("account"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        bind = { ps, a ->
            ps.setString(1, a.id)
            ps.setString(2, a.accessToken)
            ps.setString(3, a.account)
            ps.setString(4, a.nickname)
            ps.setLong(5, a.updatedAt)
            ps.setInt(6, if (a.isPrimary) 1 else 0)
            ps.setString(7, a.remark)
        },
        primaryOf = { it.isPrimary },
    )

    // Primary account if one is marked, otherwise the first row.
    override fun observeAccount(): Flow<Pan123AccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    /**
     * Emits the table's row list unchanged, with no primary selection.
     */
    override fun observeAccounts(): Flow<List<Pan123AccountEntity>> = table.rows

    /**
     * Like every suspend member below, the table call is wrapped in dbIo.
     */
    override suspend fun upsert(account: Pan123AccountEntity) = dbIo { table.upsert(account) }

    override suspend fun getAccount(): Pan123AccountEntity? = dbIo { table.primary() }

    override suspend fun getAccounts(): List<Pan123AccountEntity> = dbIo { table.loadAll() }

    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) = dbIo { table.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }

    override suspend fun clear() = dbIo { table.clear() }
}
