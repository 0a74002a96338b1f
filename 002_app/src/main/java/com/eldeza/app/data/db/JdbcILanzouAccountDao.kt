/*
 * Keeps ILanzouAccountEntity rows in the ilanzou_account table through one JdbcAccountTable, which
 * is built from the given connection together with a row reader, a parameter binder and a primary
 * flag. Each suspending method hands its work to accountTable inside dbIo. The two observe methods
 * derive their flows from accountTable.rows without going through dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class JdbcILanzouAccountDao(conn: Connection) : ILanzouAccountDao {

    /**
     * The bind lambda's parameter indices 1 to 10 follow the order of columns, so adding or moving a
     * column means changing both. If isPrimary or remark cannot be read, the read lambda falls back to
     * true and an empty remark rather than failing the row, so several rows may all count as
     * primary.
     */
    private val accountTable = JdbcAccountTable(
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
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        bind = { ps, a ->
            ps.setString(1, a.id)
            ps.setString(2, a.appToken)
            ps.setString(3, a.uuid)
            ps.setString(4, a.account)
            ps.setString(5, a.password)
            ps.setString(6, a.userId)
            ps.setString(7, a.nickname)
            ps.setLong(8, a.updatedAt)
            ps.setInt(9, if (a.isPrimary) 1 else 0)
            ps.setString(10, a.remark)
        },
        primaryOf = { it.isPrimary },
    )

    /**
     * Picks the first row marked primary, else the first row at all, so an empty list emits null.
     * Because rows with an unreadable isPrimary count as primary, list order decides among several
     * primaries: rows [A(false), B(true), C(true)] emit B, and [A(false)] emits A.
     */
    override fun observeAccount(): Flow<ILanzouAccountEntity?> =
        accountTable.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    /**
     * Passes the whole list through unchanged, unlike observeAccount, which reduces it to one
     * entity.
     */
    override fun observeAccounts(): Flow<List<ILanzouAccountEntity>> = accountTable.rows

    override suspend fun upsert(account: ILanzouAccountEntity) =
        dbIo { accountTable.upsert(account) }

    /**
     * Selection here is left to accountTable.primary(), not to the firstOrNull fallback that
     * observeAccount applies.
     */
    override suspend fun getAccount(): ILanzouAccountEntity? =
        dbIo { accountTable.primary() }

    override suspend fun getAccounts(): List<ILanzouAccountEntity> =
        dbIo { accountTable.loadAll() }

    override suspend fun setPrimary(id: String) =
        dbIo { accountTable.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) =
        dbIo { accountTable.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) =
        dbIo { accountTable.deleteById(id) }

    override suspend fun clear() =
        dbIo { accountTable.clear() }
}
