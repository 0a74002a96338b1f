/*
 * Stores accounts in the c139_account SQL table over JDBC by configuring a generic
 * JdbcAccountTable with a row reader and a statement binder, then exposing it as C139AccountDao.
 * Observers read the table's rows flow, while each suspend load or write is run inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class JdbcC139AccountDao(conn: Connection) : C139AccountDao {
    /**
     * The bind indexes 1 to 7 follow the order of the columns list, so the two must change
     * together. If reading isPrimary or remark throws, the row gets isPrimary true and an empty
     * remark instead of failing.
     */
    private val accountTable = JdbcAccountTable(
        conn = conn, table = "c139_account",
        columns = listOf("id","cookie","nickname","authorization","updatedAt","isPrimary","remark"),
        read = { rs -> C139AccountEntity(rs.getString("id"), rs.getString("cookie"), rs.getString("nickname"), rs.getString("authorization"), rs.getLong("updatedAt"), runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true), runCatching { rs.getString("remark") }.getOrDefault("")) },
        bind = { ps, a -> ps.setString(1, a.id); ps.setString(2, a.cookie); ps.setString(3, a.nickname); ps.setString(4, a.authorization); ps.setLong(5, a.updatedAt); ps.setInt(6, if (a.isPrimary) 1 else 0); ps.setString(7, a.remark) },
        primaryOf = { it.isPrimary },
    )
    // Primary account if one is marked, otherwise the first row.
    override fun observeAccount(): Flow<C139AccountEntity?> = accountTable.rows.map { it.firstOrNull { a -> a.isPrimary } ?: it.firstOrNull() }
    /**
     * Unlike observeAccount, this is unfiltered and emits every row in the order the table's flow
     * gives them.
     */
    override fun observeAccounts(): Flow<List<C139AccountEntity>> = accountTable.rows
    override suspend fun upsert(account: C139AccountEntity) = dbIo { accountTable.upsert(account) }
    override suspend fun getAccount(): C139AccountEntity? = dbIo { accountTable.primary() }
    override suspend fun getAccounts(): List<C139AccountEntity> = dbIo { accountTable.loadAll() }
    override suspend fun setPrimary(id: String) = dbIo { accountTable.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = dbIo { accountTable.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = dbIo { accountTable.deleteById(id) }
    override suspend fun clear() = dbIo { accountTable.clear() }
}
