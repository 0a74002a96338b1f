/*
 * Stores Baidu accounts through a shared JdbcAccountTable, which gets this table's column list, a
 * row reader and a statement binder. Flow observers are derived from the table's rows flow, while
 * suspending calls run each table operation inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 百度账号的 JDBC 实现。 */
internal class JdbcBaiduAccountDao(conn: Connection) : BaiduAccountDao {
    private val table = JdbcAccountTable(
        conn = conn,
        table = "baidu_account",
        columns = listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        read = ::mapRow,
        bind = ::bindEntity,
        primaryOf = { it.isPrimary },
    )

    /**
     * If reading isPrimary or remark throws, the row still loads, counting as primary with a blank
     * remark.
     */
    private fun mapRow(set: ResultSet): BaiduAccountEntity = BaiduAccountEntity(
        id = set.getString("id"),
        cookie = set.getString("cookie"),
        nickname = set.getString("nickname"),
        updatedAt = set.getLong("updatedAt"),
        isPrimary = runCatching { set.getInt("isPrimary") != 0 }.getOrDefault(true),
        remark = runCatching { set.getString("remark") }.getOrDefault(""),
    )

    /**
     * Parameter indices 1–6 follow the order of columns in the table definition; reordering either
     * list without the other binds values to the wrong columns.
     */
    private fun bindEntity(st: PreparedStatement, account: BaiduAccountEntity) {
        st.setString(1, account.id)
        st.setString(2, account.cookie)
        st.setString(3, account.nickname)
        st.setLong(4, account.updatedAt)
        // The flag is stored as an integer, and mapRow treats any nonzero value as true.
        st.setInt(5, if (account.isPrimary) 1 else 0)
        st.setString(6, account.remark)
    }

    /**
     * Prefers the first row marked primary and otherwise falls back to the first row. For example,
     * [A, B(primary)] gives B, [A, C] gives A, and an empty table gives null.
     */
    override fun observeAccount(): Flow<BaiduAccountEntity?> =
        table.rows.map { it.firstOrNull { account -> account.isPrimary } ?: it.firstOrNull() }

    override fun observeAccounts(): Flow<List<BaiduAccountEntity>> = table.rows

    override suspend fun upsert(account: BaiduAccountEntity) = dbIo { table.upsert(account) }

    override suspend fun getAccount(): BaiduAccountEntity? = dbIo { table.primary() }

    override suspend fun getAccounts(): List<BaiduAccountEntity> = dbIo { table.loadAll() }

    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) =
        dbIo { table.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }

    override suspend fun clear() = dbIo { table.clear() }
}
