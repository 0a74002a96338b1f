/*
 * Keeps one SQL table of account rows mirrored in a StateFlow, using caller-supplied lambdas to
 * turn result rows into objects and objects into statement parameters. Each write runs while
 * locked on the shared connection and then calls reload, so collectors of rows see the new list.
 * Writes that can leave no flagged row call ensurePrimaryExists, which promotes the newest row.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 通用账号表：主账号唯一、按 updatedAt 排序。
 */
internal class JdbcAccountTable<T>(
    private val conn: Connection,
    private val table: String,
    private val columns: List<String>,
    private val read: (ResultSet) -> T,
    private val bind: (PreparedStatement, T) -> Unit,
    private val primaryOf: (T) -> Boolean,
) {
    /**
     * Filled in init, so collectors see stored rows rather than the empty default once
     * construction ends.
     */
    private val _rows = MutableStateFlow<List<T>>(emptyList())
    val rows: Flow<List<T>> = _rows

    init {
        _rows.value = loadAll()
    }

    /**
     * The flagged row sorts first, then the newest; the lock is reentrant, so reload can call this
     * while holding it.
     */
    fun loadAll(): List<T> = synchronized(conn) {
        conn.prepareStatement("SELECT * FROM `$table` ORDER BY isPrimary DESC, updatedAt DESC").use { ps ->
            ps.executeQuery().use { rs ->
                val out = ArrayList<T>()
                while (rs.next()) out.add(read(rs))
                out
            }
        }
    }

    fun reload() {
        synchronized(conn) { _rows.value = loadAll() }
    }

    /**
     * Reads the database, not the cached flow; with no flagged row it returns the first row, and
     * on an empty table it returns null.
     */
    fun primary(): T? {
        val all = loadAll()
        return all.firstOrNull { primaryOf(it) } ?: all.firstOrNull()
    }

    fun upsert(value: T) {
        synchronized(conn) {
            // Clearing every flag before writing a flagged value keeps at most one primary row.
            if (primaryOf(value)) {
                conn.prepareStatement("UPDATE `$table` SET isPrimary = 0").use { it.executeUpdate() }
            }
            val colList = columns.joinToString(",") { "`$it`" }
            val placeholders = columns.joinToString(",") { "?" }
            // Placeholder order follows columns, so bind must set parameters in that same order.
            conn.prepareStatement("INSERT OR REPLACE INTO `$table` ($colList) VALUES ($placeholders)").use { ps ->
                bind(ps, value)
                ps.executeUpdate()
            }
            // Covers a non-primary value written into an empty or unflagged table.
            ensurePrimaryExists()
        }
        reload()
    }

    fun setPrimary(id: String) {
        synchronized(conn) {
            conn.prepareStatement("UPDATE `$table` SET isPrimary = 0").use { it.executeUpdate() }
            conn.prepareStatement("UPDATE `$table` SET isPrimary = 1 WHERE id = ?").use { ps ->
                ps.setString(1, id)
                ps.executeUpdate()
            }
        }
        reload()
    }

    fun updateRemark(id: String, remark: String) {
        synchronized(conn) {
            conn.prepareStatement("UPDATE `$table` SET remark = ? WHERE id = ?").use { ps ->
                ps.setString(1, remark)
                ps.setString(2, id)
                ps.executeUpdate()
            }
        }
        reload()
    }

    fun deleteById(id: String) {
        synchronized(conn) {
            conn.prepareStatement("DELETE FROM `$table` WHERE id = ?").use { ps ->
                ps.setString(1, id)
                ps.executeUpdate()
            }
            // If the deleted row was primary, the newest remaining row takes the flag.
            ensurePrimaryExists()
        }
        reload()
    }

    fun clear() {
        synchronized(conn) {
            conn.prepareStatement("DELETE FROM `$table`").use { it.executeUpdate() }
        }
        reload()
    }

    private fun ensurePrimaryExists() {
        val hasPrimary = conn.prepareStatement("SELECT COUNT(*) FROM `$table` WHERE isPrimary = 1").use { ps ->
            ps.executeQuery().use { rs -> rs.next() && rs.getInt(1) > 0 }
        }
        if (hasPrimary) return
        // Example: rows a (updatedAt 5) and b (updatedAt 9), neither flagged, so b becomes
        // primary.
        conn.prepareStatement(
            "UPDATE `$table` SET isPrimary = 1 WHERE id = (SELECT id FROM `$table` ORDER BY updatedAt DESC LIMIT 1)"
        ).use { it.executeUpdate() }
    }
}
