/*
 * Keeps video accounts in the video_account table through one JDBC connection and mirrors the
 * whole table in a state flow for observers. Each query and write runs inside synchronized(conn),
 * so only one thread uses the connection at a time, and the suspend methods pass their work to
 * dbIo. A write runs its statements under the lock, releases it, then takes it again to reload
 * every row and publish the list, so observers see changes only after a write finishes. Upserts
 * and deletes, while still holding the lock, promote a row when the platform is left without a
 * primary.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * JDBC implementation of [VideoAccountDao].
 *
 * Holds a single in-memory [_rows] flow for reactive callers, reloaded after every write.
 */
internal class JdbcVideoAccountDao(
    private val conn: Connection,
) : VideoAccountDao {

    /**
     * Starts empty and is filled by a blocking loadAll in init, on the constructing thread; after
     * that only the write methods replace it.
     */
    private val _rows = MutableStateFlow<List<VideoAccountEntity>>(emptyList())

    init {
        _rows.value = loadAll()
    }

    override fun observeAccounts(): Flow<List<VideoAccountEntity>> = _rows

    /**
     * Filters the cached list on each emission and runs no query, so the order stays isPrimary
     * descending, then updatedAt descending, as loadAll sorted it.
     */
    override fun observeAccountsOf(platform: String): Flow<List<VideoAccountEntity>> =
        _rows.map { list -> list.filter { it.platform == platform } }

    override suspend fun getAccounts(): List<VideoAccountEntity> = dbIo { loadAll() }

    /**
     * Reads the table, not the cache; the ordering puts the primary row first, otherwise the
     * newest, e.g. non-primary rows with updatedAt 5 and 9 return the 9 row; null when the
     * platform has no rows.
     */
    override suspend fun getActive(platform: String): VideoAccountEntity? =
        dbIo { loadOf(platform).firstOrNull() }

    override suspend fun countOf(platform: String): Int = dbIo { countRows(platform) }

    override suspend fun upsert(account: VideoAccountEntity) = dbIo { upsertRaw(account) }

    override suspend fun setPrimary(platform: String, id: String) = dbIo { setPrimaryRaw(platform, id) }

    override suspend fun updateRemark(id: String, remark: String) = dbIo { updateRemarkRaw(id, remark) }

    override suspend fun deleteById(id: String) = dbIo { deleteRaw(id) }

    override suspend fun clearPlatform(platform: String) = dbIo { clearRaw(platform) }

    /**
     * isPrimary is stored as an integer, and any non-zero value maps to true.
     */
    private fun read(rs: ResultSet): VideoAccountEntity = VideoAccountEntity(
        id = rs.getString("id"),
        platform = rs.getString("platform"),
        cookie = rs.getString("cookie"),
        nickname = rs.getString("nickname"),
        updatedAt = rs.getLong("updatedAt"),
        isPrimary = rs.getInt("isPrimary") != 0,
        remark = rs.getString("remark"),
    )

    private fun loadAll(): List<VideoAccountEntity> = synchronized(conn) {
        conn.prepareStatement("SELECT * FROM video_account ORDER BY platform ASC, isPrimary DESC, updatedAt DESC")
            .use { ps ->
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(read(rs)) }
                }
            }
    }

    private fun loadOf(platform: String): List<VideoAccountEntity> = synchronized(conn) {
        conn.prepareStatement("SELECT * FROM video_account WHERE platform = ? ORDER BY isPrimary DESC, updatedAt DESC")
            .use { ps ->
                ps.setString(1, platform)
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(read(rs)) }
                }
            }
    }

    private fun countRows(platform: String): Int = synchronized(conn) {
        conn.prepareStatement("SELECT COUNT(*) FROM video_account WHERE platform = ?").use { ps ->
            ps.setString(1, platform)
            // COUNT(*) yields one row, and the 0 branch only covers an empty result set.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    private fun upsertRaw(value: VideoAccountEntity) {
        synchronized(conn) {
            // Unset other primaries for same platform first.
            if (value.isPrimary) {
                // Clearing the flags before the insert makes the new row the platform's only
                // primary.
                conn.prepareStatement(
                    "UPDATE video_account SET isPrimary = 0 WHERE platform = ?"
                ).use { ps -> ps.setString(1, value.platform); ps.executeUpdate() }
            }
            // Every column is bound, so a replaced row takes all its values, remark included, from
            // the passed entity rather than the stored one.
            conn.prepareStatement(
                "INSERT OR REPLACE INTO video_account (id,platform,cookie,nickname,updatedAt,isPrimary,remark) VALUES(?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, value.id)
                ps.setString(2, value.platform)
                ps.setString(3, value.cookie)
                ps.setString(4, value.nickname)
                ps.setLong(5, value.updatedAt)
                ps.setInt(6, if (value.isPrimary) 1 else 0)
                ps.setString(7, value.remark)
                ps.executeUpdate()
            }
            // Fallback: ensure one primary remains for this platform
            ensurePrimaryExists(value.platform)
        }
        // The reload takes the lock again, so a reload that read earlier cannot publish last.
        synchronized(conn) { _rows.value = loadAll() }
    }

    private fun setPrimaryRaw(platform: String, id: String) {
        synchronized(conn) {
            conn.prepareStatement("UPDATE video_account SET isPrimary = 0 WHERE platform = ?")
                .use { ps -> ps.setString(1, platform); ps.executeUpdate() }
            // If no row matches this platform and id, the platform ends with no primary, because
            // this path does not call ensurePrimaryExists.
            conn.prepareStatement("UPDATE video_account SET isPrimary = 1 WHERE platform = ? AND id = ?")
                .use { ps -> ps.setString(1, platform); ps.setString(2, id); ps.executeUpdate() }
        }
        synchronized(conn) { _rows.value = loadAll() }
    }

    private fun updateRemarkRaw(id: String, remark: String) {
        synchronized(conn) {
            conn.prepareStatement("UPDATE video_account SET remark = ? WHERE id = ?").use { ps ->
                ps.setString(1, remark)
                ps.setString(2, id)
                ps.executeUpdate()
            }
        }
        synchronized(conn) { _rows.value = loadAll() }
    }

    private fun deleteRaw(id: String) {
        synchronized(conn) {
            // The platform is read before the delete because the row is gone afterwards; an
            // unknown id gives null, the delete changes nothing and no primary check runs.
            val platform = conn.prepareStatement("SELECT platform FROM video_account WHERE id = ?").use { ps ->
                ps.setString(1, id)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
            }
            conn.prepareStatement("DELETE FROM video_account WHERE id = ?").use { ps ->
                ps.setString(1, id)
                ps.executeUpdate()
            }
            if (platform != null) {
                ensurePrimaryExists(platform)
            }
        }
        synchronized(conn) { _rows.value = loadAll() }
    }

    private fun clearRaw(platform: String) {
        synchronized(conn) {
            // Removes every row of the platform, so no primary has to be restored.
            conn.prepareStatement("DELETE FROM video_account WHERE platform = ?").use { ps ->
                ps.setString(1, platform)
                ps.executeUpdate()
            }
        }
        synchronized(conn) { _rows.value = loadAll() }
    }

    // Callers hold the lock on conn; marks the most recently updated row primary if none is.
    private fun ensurePrimaryExists(platform: String) {
        // The rs.next() guard treats an empty result as having no primary.
        val hasPrimary = conn.prepareStatement(
            "SELECT COUNT(*) FROM video_account WHERE platform = ? AND isPrimary = 1"
        ).use { ps -> ps.setString(1, platform); ps.executeQuery().use { rs -> rs.next() && rs.getInt(1) > 0 } }
        if (!hasPrimary) {
            // The platform is bound twice, once for the outer filter and once for the subquery;
            // e.g. with rows A at updatedAt 100 and B at 200 and neither primary, B becomes
            // primary.
            conn.prepareStatement(
                "UPDATE video_account SET isPrimary = 1 WHERE platform = ? AND id = (SELECT id FROM video_account WHERE platform = ? ORDER BY updatedAt DESC LIMIT 1)"
            ).use { ps -> ps.setString(1, platform); ps.setString(2, platform); ps.executeUpdate() }
        }
    }
}
