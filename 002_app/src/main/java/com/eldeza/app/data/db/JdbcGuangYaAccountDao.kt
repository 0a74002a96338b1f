/*
 * Stores GuangYa accounts in the guangya_account table through a JDBC table helper that holds the
 * connection. Observers read the helper's rows flow, while each suspend read and write runs inside
 * dbIo and delegates to the helper. The columns list, the read lambda and the bind lambda must
 * stay in the same order, because bind sets parameters by position.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** GuangYaAccountDao 的 JDBC 实现。 */
internal class JdbcGuangYaAccountDao(conn: Connection) : GuangYaAccountDao {

    /**
     * Parameter n in bind matches the nth entry in columns, so the ten columns map to indices 1 to
     * 10, and isPrimary is stored as 1 or 0. If reading isPrimary or remark throws, the row still
     * loads, with isPrimary true and remark empty.
     */
    private val accountTable = JdbcAccountTable(
        conn = conn,
        table = "guangya_account",
        columns = listOf(
            "id", "accessToken", "refreshToken", "deviceId",
            "deviceSign", "account", "nickname", "updatedAt", "isPrimary", "remark",
        ),
        read = { rs ->
            GuangYaAccountEntity(
                id = rs.getString("id"),
                accessToken = rs.getString("accessToken"),
                refreshToken = rs.getString("refreshToken"),
                deviceId = rs.getString("deviceId"),
                deviceSign = rs.getString("deviceSign"),
                account = rs.getString("account"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        bind = { ps, a ->
            ps.setString(1, a.id); ps.setString(2, a.accessToken); ps.setString(3, a.refreshToken)
            ps.setString(4, a.deviceId); ps.setString(5, a.deviceSign); ps.setString(6, a.account)
            ps.setString(7, a.nickname); ps.setLong(8, a.updatedAt); ps.setInt(9, if (a.isPrimary) 1 else 0)
            ps.setString(10, a.remark)
        },
        primaryOf = GuangYaAccountEntity::isPrimary,
    )

    /** 主账号优先，没有则取第一个账号。 */
    override fun observeAccount(): Flow<GuangYaAccountEntity?> =
        accountTable.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    /**
     * Emits the full list as the helper publishes it, without the primary-first choice that
     * observeAccount applies.
     */
    override fun observeAccounts(): Flow<List<GuangYaAccountEntity>> = accountTable.rows
    override suspend fun upsert(account: GuangYaAccountEntity): Unit = dbIo { accountTable.upsert(account) }
    /**
     * Picks the account through the helper's primary(), which was given isPrimary as primaryOf.
     */
    override suspend fun getAccount(): GuangYaAccountEntity? = dbIo { accountTable.primary() }
    override suspend fun getAccounts(): List<GuangYaAccountEntity> = dbIo { accountTable.loadAll() }
    override suspend fun setPrimary(id: String): Unit = dbIo { accountTable.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String): Unit = dbIo { accountTable.updateRemark(id, remark) }
    override suspend fun deleteById(id: String): Unit = dbIo { accountTable.deleteById(id) }
    override suspend fun clear(): Unit = dbIo { accountTable.clear() }
}
