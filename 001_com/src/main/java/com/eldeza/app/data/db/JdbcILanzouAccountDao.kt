/*
 * Stores iLanzou accounts in the ilanzou_account table through a JdbcAccountTable, which turns
 * result rows into ILanzouAccountEntity with the read lambda and fills statement parameters with
 * the bind lambda. The observe methods expose the table's row flow. The suspend methods hand each
 * operation to the table inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** iLanzou 账号的 JDBC 实现 */
internal class JdbcILanzouAccountDao(conn: Connection) : ILanzouAccountDao {

    /**
     * bind parameter indices 1 to 10 follow the order of columns, so change both together.
     * If the isPrimary or remark column cannot be read, the row defaults to primary with an empty
     * remark, so older rows still load.
     */
    private val table = JdbcAccountTable(
        conn = conn,
        table = "ilanzou_account",
        columns = listOf("id", "appToken", "uuid", "account", "password", "userId", "nickname", "updatedAt", "isPrimary", "remark"),
        read = { rs ->
            ILanzouAccountEntity(
                id = rs.getString("id"),
                appToken = rs.getString("appToken"),
                uuid = rs.getString("uuid"),
                account = rs.getString("account"),
                password = rs.getString("password"),
                userId = rs.getString("userId"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrElse { true },
                remark = runCatching { rs.getString("remark") }.getOrElse { "" }
            )
        },
        bind = { stmt, e ->
            stmt.setString(1, e.id)
            stmt.setString(2, e.appToken)
            stmt.setString(3, e.uuid)
            stmt.setString(4, e.account)
            stmt.setString(5, e.password)
            stmt.setString(6, e.userId)
            stmt.setString(7, e.nickname)
            stmt.setLong(8, e.updatedAt)
            stmt.setInt(9, if (e.isPrimary) 1 else 0)
            stmt.setString(10, e.remark)
        },
        primaryOf = { it.isPrimary }
    )

    // 优先返回主账号，没有则取第一个
    override fun observeAccount(): Flow<ILanzouAccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    /**
     * Emits the full row list from table.rows unchanged, so non-primary accounts are included.
     */
    override fun observeAccounts(): Flow<List<ILanzouAccountEntity>> = table.rows

    /**
     * Every entity field is written through the bind lambda, so a new field needs matching column
     * and index entries.
     */
    override suspend fun upsert(account: ILanzouAccountEntity) {
        dbIo { table.upsert(account) }
    }

    /**
     * Reads once through table.primary(), which is given primaryOf; observeAccount instead applies
     * its own primary-or-first rule to the flow.
     */
    override suspend fun getAccount(): ILanzouAccountEntity? = dbIo { table.primary() }

    /**
     * A one-shot read of every row, as opposed to the flow in observeAccounts.
     */
    override suspend fun getAccounts(): List<ILanzouAccountEntity> = dbIo { table.loadAll() }

    /**
     * How other rows' isPrimary flags change is up to JdbcAccountTable.setPrimary.
     */
    override suspend fun setPrimary(id: String) {
        dbIo { table.setPrimary(id) }
    }

    /**
     * Only the remark of the row with this id is passed on; the other fields are not sent.
     */
    override suspend fun updateRemark(id: String, remark: String) {
        dbIo { table.updateRemark(id, remark) }
    }

    override suspend fun deleteById(id: String) {
        dbIo { table.deleteById(id) }
    }

    /**
     * Passes straight to table.clear() inside dbIo.
     */
    override suspend fun clear() {
        dbIo { table.clear() }
    }
}
