package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 百度账号 DAO（JDBC）：实现 [BaiduAccountDao]；isPrimary 布尔以 0/1 存储（见 [JdbcAccountTable]）。 */
internal class JdbcBaiduAccountDao(conn: Connection) : BaiduAccountDao {

    /**
     * The bind lambda sets parameters 1 to 6 in the same order as columns, so both lists must
     * change together. If reading isPrimary throws, the row is treated as primary; a failed remark
     * read yields an empty string.
     */
    private val table = JdbcAccountTable<BaiduAccountEntity>(
        conn = conn,
        table = "baidu_account",
        columns = listOf("id", "cookie", "nickname", "updatedAt", "isPrimary", "remark"),
        read = { rs ->
            BaiduAccountEntity(
                id = rs.getString("id"),
                cookie = rs.getString("cookie"),
                nickname = rs.getString("nickname"),
                updatedAt = rs.getLong("updatedAt"),
                isPrimary = runCatching { rs.getInt("isPrimary") != 0 }.getOrDefault(true),
                remark = runCatching { rs.getString("remark") }.getOrDefault(""),
            )
        },
        bind = { ps, a ->
            ps.setString(1, a.id); ps.setString(2, a.cookie); ps.setString(3, a.nickname)
            ps.setLong(4, a.updatedAt); ps.setInt(5, if (a.isPrimary) 1 else 0); ps.setString(6, a.remark)
        },
        primaryOf = { it.isPrimary },
    )

    /**
     * Emits the row flagged primary, otherwise the first row, and null only when there are no
     * rows.
     */
    override fun observeAccount(): Flow<BaiduAccountEntity?> =
        table.rows.map { rows -> rows.firstOrNull { it.isPrimary } ?: rows.firstOrNull() }
    override fun observeAccounts(): Flow<List<BaiduAccountEntity>> = table.rows
    override suspend fun upsert(account: BaiduAccountEntity) = dbIo { table.upsert(account) }
    override suspend fun getAccount(): BaiduAccountEntity? = dbIo { table.primary() }
    override suspend fun getAccounts(): List<BaiduAccountEntity> = dbIo { table.loadAll() }
    override suspend fun setPrimary(id: String) = dbIo { table.setPrimary(id) }
    override suspend fun updateRemark(id: String, remark: String) = dbIo { table.updateRemark(id, remark) }
    override suspend fun deleteById(id: String) = dbIo { table.deleteById(id) }
    override suspend fun clear() = dbIo { table.clear() }
}
