/*
 * Converts uc_account rows to and from UCAccountEntity and serves them through the UCAccountDao
 * interface. All storage work is handed to a JdbcAccountTable, configured here with a reader, a
 * six-parameter binder and the flag that marks the primary row. Writes and one-shot reads go
 * through that table, and the observe methods transform its row flow.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Account access backed by the uc_account table. Suspend methods run their table call inside
 * dbIo, while the observe methods return the table's row flow directly.
 */
internal class JdbcUcAccountDao(conn: Connection) : UCAccountDao {

    /**
     * Bind indices 1 to 6 follow the order of columns, so reordering one list without the other
     * writes fields into the wrong columns. If reading isPrimary or remark throws, as JDBC does
     * when a column is absent, the row is read as primary with an empty remark.
     */
    private val accountTable = JdbcAccountTable(
        conn = conn,
        table = "uc_account",
        columns = listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        read = { set ->
            UCAccountEntity(
                id = set.getString("id"),
                cookie = set.getString("cookie"),
                nickname = set.getString("nickname"),
                updatedAt = set.getLong("updatedAt"),
                isPrimary = runCatching { set.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { set.getString("remark") }.getOrDefault("")
            )
        },
        bind = { ps, entity ->
            ps.setString(1, entity.id)
            ps.setString(2, entity.cookie)
            ps.setString(3, entity.nickname)
            ps.setLong(4, entity.updatedAt)
            ps.setInt(5, if (entity.isPrimary) 1 else 0)
            ps.setString(6, entity.remark)
        },
        primaryOf = { it.isPrimary }
    )

    // The primary account, or the first one when none is marked primary.
    override fun observeAccount(): Flow<UCAccountEntity?> {
        // An empty table maps to null, and when several rows are primary the first in list order
        // is chosen.
        return accountTable.rows.map { it.firstOrNull { a -> a.isPrimary } ?: it.firstOrNull() }
    }

    override fun observeAccounts(): Flow<List<UCAccountEntity>> {
        return accountTable.rows
    }

    override suspend fun upsert(account: UCAccountEntity) {
        dbIo { accountTable.upsert(account) }
    }

    override suspend fun getAccount(): UCAccountEntity? {
        return dbIo { accountTable.primary() }
    }

    override suspend fun getAccounts(): List<UCAccountEntity> {
        return dbIo { accountTable.loadAll() }
    }

    override suspend fun setPrimary(id: String) {
        dbIo { accountTable.setPrimary(id) }
    }

    override suspend fun updateRemark(id: String, remark: String) {
        dbIo { accountTable.updateRemark(id, remark) }
    }

    override suspend fun deleteById(id: String) {
        dbIo { accountTable.deleteById(id) }
    }

    override suspend fun clear() {
        dbIo { accountTable.clear() }
    }
}
