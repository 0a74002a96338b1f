package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private class JdbcPan123AccountDao(conn: Connection) : Pan123AccountDao {

    /**
     * bindEntity's parameter indexes 1 to 7 follow the order of allColumns, so adding or
     * reordering a column means changing both lists together. If reading isPrimary or remark
     * throws, for example because the column is absent, the row still loads as primary with an
     * empty remark instead of failing.
     */
    private val table = JdbcAccountTable<Pan123AccountEntity>(
        conn               = conn,
        tableName          = "pan123_account",
        allColumns         = listOf("id", "accessToken", "account", "nickname", "updatedAt", "isPrimary", "remark"),
        mapRow             = { rs -> Pan123AccountEntity(
            id          = rs.getString("id"),
            accessToken = rs.getString("accessToken"),
            account     = rs.getString("account"),
            nickname    = rs.getString("nickname"),
            updatedAt   = rs.getLong("updatedAt"),
            isPrimary   = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
            remark      = runCatching { rs.getString("remark")  }.getOrDefault(""),
        )},
        bindEntity         = { ps, e -> ps.setString(1, e.id)
                                        ps.setString(2, e.accessToken)
                                        ps.setString(3, e.account)
                                        ps.setString(4, e.nickname)
                                        ps.setLong(5, e.updatedAt)
                                        ps.setInt(6, if (e.isPrimary) 1 else 0)
                                        ps.setString(7, e.remark) },
        isPrimaryEntity    = { it.isPrimary },
    )

    /** 观察主账号（isPrimary 优先，否则取第一条） */
    override fun observeAccount(): Flow<Pan123AccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    override fun observeAccounts(): Flow<List<Pan123AccountEntity>> = table.rows
    /**
     * Writes and one-shot reads run inside jdbcTx, while observeAccounts returns table.rows
     * without wrapping it.
     */
    override suspend fun upsert(account: Pan123AccountEntity) = jdbcTx { table.upsert(account) }
    override suspend fun getAccount(): Pan123AccountEntity? = jdbcTx { table.primary() }
    override suspend fun getAccounts(): List<Pan123AccountEntity> = jdbcTx { table.loadAll() }
    override suspend fun setPrimary(id: String) = jdbcTx { table.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = jdbcTx { table.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = jdbcTx { table.deleteById(id) }
    override suspend fun clear() = jdbcTx { table.clear() }
}
