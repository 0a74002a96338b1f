/*
 * Persists Xunlei accounts in the "xunlei_account" table through a generic JdbcAccountTable, which
 * is given a column list, a row-reading lambda and a statement-binding lambda. Reads of authType,
 * isPrimary and remark are wrapped so that a failed read yields a default instead of throwing.
 * Suspend methods run their table call inside dbIo, while the two observe methods derive their
 * output from the table's rows flow.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class JdbcXunleiAccountDao(
    conn: Connection,
) : XunleiAccountDao {
    /**
     * The order of this column list must match the binder's parameter indices, so adding or moving
     * a column means renumbering every setX call below.
     */
    private val table = JdbcAccountTable<XunleiAccountEntity>(
        conn,
        "xunlei_account",
        listOf(
            "id", "accessToken", "refreshToken", "deviceId", "captchaToken",
            "nickname", "authType", "updatedAt", "isPrimary", "remark",
        ),
        { rs ->
            XunleiAccountEntity(
                id = rs.getString("id"),
                accessToken = rs.getString("accessToken"),
                refreshToken = rs.getString("refreshToken"),
                deviceId = rs.getString("deviceId"),
                captchaToken = rs.getString("captchaToken"),
                nickname = rs.getString("nickname"),
                // Optional columns fall back to defaults when they cannot be read
                authType = runCatching { rs.getString("authType") }.getOrDefault(""),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        { stmt, acc ->
            stmt.setString(1, acc.id)
            stmt.setString(2, acc.accessToken)
            stmt.setString(3, acc.refreshToken)
            stmt.setString(4, acc.deviceId)
            stmt.setString(5, acc.captchaToken)
            stmt.setString(6, acc.nickname)
            stmt.setString(7, acc.authType)
            stmt.setLong(8, acc.updatedAt)
            // The flag is stored as 1 or 0, and the reader treats any nonzero value as true.
            stmt.setInt(9, if (acc.isPrimary) 1 else 0)
            stmt.setString(10, acc.remark)
        },
        { it.isPrimary },
    )

    /**
     * Emits the first primary row, falls back to the first row, and emits null for an empty list.
     * For example, [A(not primary), B(primary)] gives B, [A(not primary)] gives A, and [] gives
     * null.
     */
    override fun observeAccount(): Flow<XunleiAccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    override fun observeAccounts(): Flow<List<XunleiAccountEntity>> = table.rows

    override suspend fun upsert(account: XunleiAccountEntity) = dbIo { table.upsert(account) }
    override suspend fun getAccount(): XunleiAccountEntity? = dbIo { table.primary() }
    override suspend fun getAccounts(): List<XunleiAccountEntity> = dbIo { table.loadAll() }
    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = dbIo { table.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }
    override suspend fun clear() = dbIo { table.clear() }
}
