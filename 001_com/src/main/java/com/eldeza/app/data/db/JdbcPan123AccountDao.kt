package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private class JdbcPan123AccountDao(conn: Connection) : Pan123AccountDao {

    /**
     * bind's parameter indexes 1 to 7 follow the order of columns, so adding or
     * reordering a column means changing both lists together. If reading isPrimary or remark
     * throws, for example because the column is absent, the row still loads as primary with an
     * empty remark instead of failing.
     */
    private val table = JdbcAccountTable<Pan123AccountEntity>(
        conn               = conn,
        table              = "pan123_account",
        columns            = listOf("id", "accessToken", "account", "nickname", "updatedAt", "isPrimary", "remark"),
        read               = { rs -> Pan123AccountEntity(
            id          = rs.getString("id"),
            accessToken = rs.getString("accessToken"),
            account     = rs.getString("account"),
            nickname    = rs.getString("nickname"),
            updatedAt   = rs.getLong("updatedAt"),
            isPrimary   = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
            remark      = runCatching { rs.getString("remark")  }.getOrDefault(""),
        )},
        bind               = { ps, e -> ps.setString(1, e.id)
                                        ps.setString(2, e.accessToken)
                                        ps.setString(3, e.account)
                                        ps.setString(4, e.nickname)
                                        ps.setLong(5, e.updatedAt)
                                        ps.setInt(6, if (e.isPrimary) 1 else 0)
                                        ps.setString(7, e.remark) },
        primaryOf          = { it.isPrimary },
    )

    /** 观察主账号（isPrimary 优先，否则取第一条） */
    override fun observeAccount(): Flow<Pan123AccountEntity?> =
        table.rows.map { list -> list.firstOrNull { it.isPrimary } ?: list.firstOrNull() }

    override fun observeAccounts(): Flow<List<Pan123AccountEntity>> = table.rows
    /**
     * Writes and one-shot reads run inside dbIo, while observeAccounts returns table.rows
     * without wrapping it.
     */
    override suspend fun upsert(account: Pan123AccountEntity) = dbIo { table.upsert(account) }
    override suspend fun getAccount(): Pan123AccountEntity? = dbIo { table.primary() }
    override suspend fun getAccounts(): List<Pan123AccountEntity> = dbIo { table.loadAll() }
    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = dbIo { table.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }
    override suspend fun clear() = dbIo { table.clear() }
}
