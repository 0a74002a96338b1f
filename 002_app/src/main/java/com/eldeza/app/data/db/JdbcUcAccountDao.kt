/*
 * Maps UCAccountDao onto a generic JdbcAccountTable by supplying the column list, a row reader, a
 * statement binder and a primary-account predicate. The observe calls derive from the table's rows
 * flow, while each suspend call runs its table operation inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 本地 jdbc `uc_account` 表的多账号存取 */
internal class JdbcUcAccountDao(conn: Connection) : UCAccountDao {
    /**
     * The binder's parameter indexes 1–6 follow this column order, so adding or reordering a
     * column means changing both lists.
     */
    private val accountTable = JdbcAccountTable<UCAccountEntity>(
        conn,
        "uc_account",
        listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        {
            val id = it.getString("id")
            val cookie = it.getString("cookie")
            val nickname = it.getString("nickname")
            val updatedAt = it.getLong("updatedAt")
            // 缺少列时按主账号 / 空备注处理
            val isPrimary = runCatching { it.getInt("isPrimary") != 0 }.getOrDefault(true)
            val remark = runCatching { it.getString("remark") }.getOrDefault("")
            UCAccountEntity(id, cookie, nickname, updatedAt, isPrimary, remark)
        },
        { ps, a ->
            ps.setString(1, a.id)
            ps.setString(2, a.cookie)
            ps.setString(3, a.nickname)
            ps.setLong(4, a.updatedAt)
            // The flag is stored as 1 or 0, and the reader above treats any non-zero value as
            // true.
            ps.setInt(5, if (a.isPrimary) 1 else 0)
            ps.setString(6, a.remark)
        },
        { it.isPrimary },
    )

    /**
     * Emits the first row flagged primary, else the first row, else null when there are no rows.
     * For example, rows [A(not primary), B(primary)] give B, and [A(not primary)] gives A.
     */
    override fun observeAccount(): Flow<UCAccountEntity?> =
        accountTable.rows.map { it.firstOrNull { a -> a.isPrimary } ?: it.firstOrNull() }

    override fun observeAccounts(): Flow<List<UCAccountEntity>> = accountTable.rows

    override suspend fun upsert(account: UCAccountEntity) = dbIo { accountTable.upsert(account) }

    override suspend fun getAccount(): UCAccountEntity? = dbIo { accountTable.primary() }

    override suspend fun getAccounts(): List<UCAccountEntity> = dbIo { accountTable.loadAll() }

    override suspend fun setPrimary(id: String) = dbIo { accountTable.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) = dbIo { accountTable.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { accountTable.deleteById(id) }

    override suspend fun clear() = dbIo { accountTable.clear() }
}
