/*
 * Stores Xunlei account credentials in the xunlei_account table by giving a column list, a row
 * reader and a statement binder to JdbcAccountTable, which does the SQL work. Observed reads come
 * from the table's rows flow, while every one-shot read or write goes through dbIo. The DAO keeps
 * no state of its own beyond that table object.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class JdbcXunleiAccountDao(conn: Connection) : XunleiAccountDao {
    /**
     * The bind lambda's parameter indices 1 to 11 follow the order of columns, so both lists must
     * change together. If reading authType, isPrimary or remark throws, the row still loads with
     * "", true and "".
     */
    private val accountTable = JdbcAccountTable(
        conn = conn,
        table = "xunlei_account",
        columns = listOf("id", "accessToken", "refreshToken", "deviceId", "captchaToken", "nickname", "authType", "updatedAt", "isPrimary", "remark", "userId"),
        read = { rs ->
            XunleiAccountEntity(
                id = rs.getString("id"), accessToken = rs.getString("accessToken"),
                refreshToken = rs.getString("refreshToken"), deviceId = rs.getString("deviceId"),
                captchaToken = rs.getString("captchaToken"), nickname = rs.getString("nickname"),
                authType = runCatching { rs.getString("authType") }.getOrDefault(""),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
                userId = rs.getString("userId"),
            )
        },
        bind = { ps, a: XunleiAccountEntity ->
            ps.setString(1, a.id); ps.setString(2, a.accessToken); ps.setString(3, a.refreshToken)
            ps.setString(4, a.deviceId); ps.setString(5, a.captchaToken); ps.setString(6, a.nickname)
            ps.setString(7, a.authType); ps.setLong(8, a.updatedAt); ps.setInt(9, if (a.isPrimary) 1 else 0)
            ps.setString(10, a.remark); ps.setString(11, a.userId)
        },
        primaryOf = { it.isPrimary },
    )
    /**
     * Prefers the first row flagged primary; if none is flagged it falls back to the first row,
     * and an empty table emits null. Example: rows [A(isPrimary=false), B(isPrimary=true)] emit B,
     * and [A(isPrimary=false)] emits A.
     */
    override fun observeAccount() = accountTable.rows.map { it.firstOrNull { a -> a.isPrimary } ?: it.firstOrNull() }
    override fun observeAccounts() = accountTable.rows
    override suspend fun upsert(account: XunleiAccountEntity) = dbIo { accountTable.upsert(account) }
    /**
     * The row here is picked by JdbcAccountTable.primary with the primaryOf predicate given above,
     * not by the fallback rule written in observeAccount.
     */
    override suspend fun getAccount() = dbIo { accountTable.primary() }
    override suspend fun getAccounts() = dbIo { accountTable.loadAll() }
    override suspend fun setPrimary(id: String) = dbIo { accountTable.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = dbIo { accountTable.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = dbIo { accountTable.deleteById(id) }
    override suspend fun clear() = dbIo { accountTable.clear() }
}
