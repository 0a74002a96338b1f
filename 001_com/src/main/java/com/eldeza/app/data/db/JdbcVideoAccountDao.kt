/*
 * Stores video-platform accounts in one SQLite-style table over a shared JDBC connection, and
 * keeps a `StateFlow` snapshot of every row for observers. Suspend methods hand their work to
 * `dbIo`, which runs a private helper. Each helper takes the connection's monitor for its
 * statements, so no two helpers interleave. Each mutating helper then reloads the full table into
 * `_rows`. The shared rule is that each platform with rows keeps one primary account: setting a
 * primary clears the others, and after an insert or delete the newest row is promoted when none is
 * left.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class JdbcVideoAccountDao(
    private val conn: Connection
) : VideoAccountDao {

    /**
     * Seeded by a blocking query while the DAO is constructed, so the table must already exist
     * before this class is created.
     */
    private val _rows = MutableStateFlow(queryAll())

    override fun observeAccounts(): Flow<List<VideoAccountEntity>> = _rows

    /**
     * Filters the shared snapshot instead of querying, so the order stays as `queryAll` left it:
     * primary first, then newest. Each emission of `_rows` also emits here, even when this
     * platform's rows did not change.
     */
    override fun observeAccountsOf(platform: String): Flow<List<VideoAccountEntity>> =
        _rows.map { list -> list.filter { it.platform == platform } }

    override suspend fun getAccounts(): List<VideoAccountEntity> =
        dbIo { queryAll() }

    /**
     * The query sorts primary first and then newest, so with rows A (updatedAt 5, primary) and B
     * (updatedAt 9) this returns A. With neither primary it returns B. With no rows it returns
     * null.
     */
    override suspend fun getActive(platform: String): VideoAccountEntity? =
        dbIo { queryByPlatform(platform).firstOrNull() }

    override suspend fun countOf(platform: String): Int =
        dbIo { countByPlatform(platform) }

    override suspend fun upsert(account: VideoAccountEntity) =
        dbIo { upsertRow(account) }

    override suspend fun setPrimary(platform: String, id: String) =
        dbIo { setPrimaryRow(platform, id) }

    override suspend fun updateRemark(id: String, remark: String) =
        dbIo { updateRemarkRow(id, remark) }

    override suspend fun deleteById(id: String) =
        dbIo { deleteRow(id) }

    override suspend fun clearPlatform(platform: String) =
        dbIo { deleteByPlatformRows(platform) }

    /**
     * `isPrimary` is stored as an integer, and any nonzero value reads as true.
     */
    private fun mapRow(set: ResultSet): VideoAccountEntity {
        return VideoAccountEntity(
            id = set.getString("id"),
            platform = set.getString("platform"),
            cookie = set.getString("cookie"),
            nickname = set.getString("nickname"),
            updatedAt = set.getLong("updatedAt"),
            isPrimary = set.getInt("isPrimary") != 0,
            remark = set.getString("remark")
        )
    }

    private fun queryAll(): List<VideoAccountEntity> = synchronized(conn) {
        conn.prepareStatement(
            "SELECT * FROM video_account ORDER BY platform ASC, isPrimary DESC, updatedAt DESC"
        ).use { ps ->
            ps.executeQuery().use { set ->
                buildList {
                    while (set.next()) add(mapRow(set))
                }
            }
        }
    }

    private fun queryByPlatform(platform: String): List<VideoAccountEntity> = synchronized(conn) {
        conn.prepareStatement(
            "SELECT * FROM video_account WHERE platform = ? ORDER BY isPrimary DESC, updatedAt DESC"
        ).use { ps ->
            ps.setString(1, platform)
            ps.executeQuery().use { set ->
                buildList {
                    while (set.next()) add(mapRow(set))
                }
            }
        }
    }

    private fun countByPlatform(platform: String): Int = synchronized(conn) {
        conn.prepareStatement("SELECT COUNT(*) FROM video_account WHERE platform = ?").use { ps ->
            ps.setString(1, platform)
            ps.executeQuery().use { set ->
                if (set.next()) set.getInt(1) else 0
            }
        }
    }

    private fun upsertRow(entity: VideoAccountEntity) {
        synchronized(conn) {
            // Clearing the platform's primaries before the write keeps the new row as the only
            // primary.
            if (entity.isPrimary) {
                conn.prepareStatement(
                    "UPDATE video_account SET isPrimary = 0 WHERE platform = ?"
                ).use { ps ->
                    ps.setString(1, entity.platform)
                    ps.executeUpdate()
                }
            }
            // `INSERT OR REPLACE` overwrites the existing row on a key conflict instead of
            // failing.
            conn.prepareStatement(
                "INSERT OR REPLACE INTO video_account " +
                    "(id,platform,cookie,nickname,updatedAt,isPrimary,remark) " +
                    "VALUES(?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, entity.id)
                ps.setString(2, entity.platform)
                ps.setString(3, entity.cookie)
                ps.setString(4, entity.nickname)
                ps.setLong(5, entity.updatedAt)
                ps.setInt(6, if (entity.isPrimary) 1 else 0)
                ps.setString(7, entity.remark)
                ps.executeUpdate()
            }
            // 无主账号时自动设为主账号
            ensurePrimaryForPlatform(entity.platform)
        }
        // The snapshot is refreshed under the lock, so a reload that read earlier cannot publish last.
        synchronized(conn) { _rows.value = queryAll() }
    }

    private fun setPrimaryRow(platform: String, id: String) {
        synchronized(conn) {
            // Clearing and then setting happen under one lock. If `id` does not belong to
            // `platform`, the second update matches nothing and the platform keeps no primary,
            // because `ensurePrimaryForPlatform` is not called here.
            conn.prepareStatement(
                "UPDATE video_account SET isPrimary = 0 WHERE platform = ?"
            ).use { ps ->
                ps.setString(1, platform)
                ps.executeUpdate()
            }
            conn.prepareStatement(
                "UPDATE video_account SET isPrimary = 1 WHERE platform = ? AND id = ?"
            ).use { ps ->
                ps.setString(1, platform)
                ps.setString(2, id)
                ps.executeUpdate()
            }
        }
        synchronized(conn) { _rows.value = queryAll() }
    }

    private fun updateRemarkRow(id: String, remark: String) {
        synchronized(conn) {
            conn.prepareStatement(
                "UPDATE video_account SET remark = ? WHERE id = ?"
            ).use { ps ->
                ps.setString(1, remark)
                ps.setString(2, id)
                ps.executeUpdate()
            }
        }
        synchronized(conn) { _rows.value = queryAll() }
    }

    private fun deleteRow(id: String) {
        synchronized(conn) {
            // 先查 platform 以便删除后修正主账号
            val platform = conn.prepareStatement(
                "SELECT platform FROM video_account WHERE id = ?"
            ).use { ps ->
                ps.setString(1, id)
                // A missing id gives null. The delete then removes nothing, and the primary check
                // is skipped.
                ps.executeQuery().use { set -> if (set.next()) set.getString(1) else null }
            }
            conn.prepareStatement("DELETE FROM video_account WHERE id = ?").use { ps ->
                ps.setString(1, id)
                ps.executeUpdate()
            }
            platform?.let { ensurePrimaryForPlatform(it) }
        }
        synchronized(conn) { _rows.value = queryAll() }
    }

    private fun deleteByPlatformRows(platform: String) {
        synchronized(conn) {
            // Every row of the platform goes, so no primary repair is needed.
            conn.prepareStatement(
                "DELETE FROM video_account WHERE platform = ?"
            ).use { ps ->
                ps.setString(1, platform)
                ps.executeUpdate()
            }
        }
        synchronized(conn) { _rows.value = queryAll() }
    }

    /**
     * Takes no lock of its own. Callers must already hold the `conn` monitor so that the check and
     * the update see the same state.
     */
    private fun ensurePrimaryForPlatform(platform: String) {
        val hasPrimary = conn.prepareStatement(
            "SELECT COUNT(*) FROM video_account WHERE platform = ? AND isPrimary = 1"
        ).use { ps ->
            ps.setString(1, platform)
            ps.executeQuery().use { set -> set.next() && set.getInt(1) > 0 }
        }
        if (!hasPrimary) {
            // Promotes the row with the largest `updatedAt`. If the platform has no rows, the
            // subquery yields NULL and nothing is updated.
            conn.prepareStatement(
                "UPDATE video_account SET isPrimary = 1 WHERE platform = ? AND id = " +
                    "(SELECT id FROM video_account WHERE platform = ? ORDER BY updatedAt DESC LIMIT 1)"
            ).use { ps ->
                ps.setString(1, platform)
                ps.setString(2, platform)
                ps.executeUpdate()
            }
        }
    }
}
