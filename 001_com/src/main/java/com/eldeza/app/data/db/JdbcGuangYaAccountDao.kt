/*
 * Keeps GuangYa account entities in the guangya_account table over a JDBC connection by
 * configuring a JdbcAccountTable with a row reader, a parameter binder and a primary-flag
 * selector. The two observe methods expose the table's rows flow, while each suspend load or write
 * runs inside dbIo.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Phiên bản JDBC của [GuangYaAccountDao]. */
internal class JdbcGuangYaAccountDao(conn: Connection) : GuangYaAccountDao {

    /**
     * The column names are listed in the same order as bind's parameter indexes 1 to 10, so
     * reordering either one needs the other changed too. When reading isPrimary or remark throws,
     * the row falls back to primary true and an empty remark.
     */
    private val table = JdbcAccountTable(conn, "guangya_account",
        listOf("id","accessToken","refreshToken","deviceId","deviceSign","account",
               "nickname","updatedAt","isPrimary","remark"),
        read = { rs ->
            GuangYaAccountEntity(
                id = rs.getString("id"), accessToken = rs.getString("accessToken"),
                refreshToken = rs.getString("refreshToken"),
                deviceId = rs.getString("deviceId"), deviceSign = rs.getString("deviceSign"),
                account = rs.getString("account"), nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        bind = { ps, e ->
            ps.setString(1, e.id); ps.setString(2, e.accessToken); ps.setString(3, e.refreshToken)
            ps.setString(4, e.deviceId); ps.setString(5, e.deviceSign); ps.setString(6, e.account)
            ps.setString(7, e.nickname); ps.setLong(8, e.updatedAt)
            ps.setInt(9, if (e.isPrimary) 1 else 0); ps.setString(10, e.remark)
        },
        primaryOf = { it.isPrimary },
    )

    /**
     * Prefers the first row flagged primary, otherwise the first row, and an empty list yields
     * null; for example, rows [A(not primary), B(primary)] give B.
     */
    override fun observeAccount(): Flow<GuangYaAccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    /**
     * Emits every row, primary or not, without filtering.
     */
    override fun observeAccounts(): Flow<List<GuangYaAccountEntity>> = table.rows

    override suspend fun upsert(account: GuangYaAccountEntity) = dbIo { table.upsert(account) }

    override suspend fun getAccount(): GuangYaAccountEntity? =
        dbIo { table.primary() }

    override suspend fun getAccounts(): List<GuangYaAccountEntity> =
        dbIo { table.loadAll() }

    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) = dbIo { table.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }

    override suspend fun clear() = dbIo { table.clear() }
}
