/*
 * Persists accounts with cookie, nickname, timestamp, primary flag and remark in the quark_account
 * table over one JDBC connection. A JdbcAccountTable does all SQL work, using the column list and
 * three companion functions that read a row into an entity, bind an entity into a statement and
 * report its primary flag. Suspend operations wrap their table call in dbIo, while the observe
 * methods expose the table's rows flow.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class JdbcQuarkAccountDao(conn: Connection) : QuarkAccountDao {
    /**
     * The column order must match the parameter indices 1 to 6 that bindAccount sets.
     */
    private val table = JdbcAccountTable(
        conn,
        "quark_account",
        listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        ::readAccount,
        ::bindAccount,
        ::checkPrimary,
    )

    // Emits the primary account, or the first one when none is marked primary (null for an empty table).
    override fun observeAccount(): Flow<QuarkAccountEntity?> =
        table.rows.map { it.firstOrNull { r -> r.isPrimary } ?: it.firstOrNull() }

    override fun observeAccounts(): Flow<List<QuarkAccountEntity>> = table.rows

    override suspend fun upsert(account: QuarkAccountEntity) = dbIo { table.upsert(account) }

    override suspend fun getAccount(): QuarkAccountEntity? = dbIo { table.primary() }

    override suspend fun getAccounts(): List<QuarkAccountEntity> = dbIo { table.loadAll() }

    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }

    override suspend fun updateRemark(id: String, remark: String) = dbIo { table.updateRemark(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }

    override suspend fun clear() = dbIo { table.clear() }

    companion object {
        /**
         * If reading isPrimary or remark throws, such as when the column is absent, the row counts
         * as primary with an empty remark.
         */
        private fun readAccount(set: ResultSet) = QuarkAccountEntity(
            id = set.getString("id"),
            cookie = set.getString("cookie"),
            nickname = set.getString("nickname"),
            updatedAt = set.getLong("updatedAt"),
            isPrimary = runCatching { set.getInt("isPrimary") != 0 }.getOrDefault(true),
            remark = runCatching { set.getString("remark") }.getOrDefault(""),
        )

        private fun bindAccount(statement: java.sql.PreparedStatement, entity: QuarkAccountEntity) {
            statement.setString(1, entity.id)
            statement.setString(2, entity.cookie)
            statement.setString(3, entity.nickname)
            statement.setLong(4, entity.updatedAt)
            statement.setInt(5, if (entity.isPrimary) 1 else 0)
            statement.setString(6, entity.remark)
        }

        /**
         * Gives the table the primary flag of an entity.
         */
        private fun checkPrimary(entity: QuarkAccountEntity): Boolean = entity.isPrimary
    }
}
