/*
 * Wraps one SQL table of account rows with a generic row reader and parameter binder, and
 * publishes all rows as a flow ordered primary first, then newest updatedAt. Each write runs while
 * holding the connection's monitor. Afterwards, reload replaces the flow's snapshot with a fresh
 * query. upsert and deleteById end with ensurePrimary, which gives the flag to the most recently
 * updated row when no row is primary.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 多账户表：通用基类处理 isPrimary 唯一性、主账户兜底与按时间排序。
 */
internal class JdbcAccountTable<T>(
    private val conn: Connection,
    private val table: String,
    private val columns: List<String>,
    private val read: (ResultSet) -> T,
    private val bind: (PreparedStatement, T) -> Unit,
    private val primaryOf: (T) -> Boolean,
) {
    private val _rows = MutableStateFlow<List<T>>(emptyList())
    val rows: Flow<List<T>> = _rows

    /**
     * The first snapshot is queried during construction, so the table must already exist.
     */
    init {
        _rows.value = loadAll()
    }

    fun loadAll(): List<T> =
        synchronized(conn) {
            // With this order, the first row is the primary one if there is one, otherwise the
            // newest; primary relies on that fallback.
            conn.prepareStatement("SELECT * FROM `$table` ORDER BY isPrimary DESC, updatedAt DESC")
                .use { stmt ->
                    stmt.executeQuery().use { rs ->
                        buildList {
                            while (rs.next()) add(read(rs))
                        }
                    }
                }
        }

    fun reload() {
        // loadAll locks the same monitor again, and Kotlin's synchronized is reentrant, so this
        // nesting does not block.
        synchronized(conn) { _rows.value = loadAll() }
    }

    fun primary(): T? = loadAll().let { all ->
        all.firstOrNull { primaryOf(it) } ?: all.firstOrNull()
    }

    fun upsert(value: T) {
        synchronized(conn) {
            if (primaryOf(value)) {
                // Clearing every flag before writing a primary value keeps at most one primary
                // row.
                conn.prepareStatement("UPDATE `$table` SET isPrimary = 0").use { it.executeUpdate() }
            }
            val colList = columns.joinToString(",") { "`$it`" }
            val ph = columns.joinToString(",") { "?" }
            // bind must fill the placeholders in the order of columns, and a row with the same key
            // is replaced rather than duplicated.
            conn.prepareStatement("INSERT OR REPLACE INTO `$table` ($colList) VALUES ($ph)")
                .use { stmt -> bind(stmt, value); stmt.executeUpdate() }
            ensurePrimary()
        }
        reload()
    }

    fun setPrimary(id: String) {
        synchronized(conn) {
            conn.prepareStatement("UPDATE `$table` SET isPrimary = 0").use { it.executeUpdate() }
            conn.prepareStatement("UPDATE `$table` SET isPrimary = 1 WHERE id = ?").use { stmt ->
                stmt.setString(1, id)
                stmt.executeUpdate()
            }
        }
        reload()
    }

    fun updateRemark(
        id: String,
        remark: String,
    ) {
        synchronized(conn) {
            conn.prepareStatement("UPDATE `$table` SET remark = ? WHERE id = ?").use { stmt ->
                stmt.setString(1, remark)
                stmt.setString(2, id)
                stmt.executeUpdate()
            }
        }
        reload()
    }

    fun deleteById(id: String) {
        synchronized(conn) {
            conn.prepareStatement("DELETE FROM `$table` WHERE id = ?").use { stmt ->
                stmt.setString(1, id)
                stmt.executeUpdate()
            }
            // Deleting the primary row hands the flag to the newest remaining row.
            ensurePrimary()
        }
        reload()
    }

    fun clear() {
        synchronized(conn) {
            conn.prepareStatement("DELETE FROM `$table`").use { it.executeUpdate() }
        }
        reload()
    }

    // 没有主账户时，把最近更新的一行设为主账户
    private fun ensurePrimary() {
        val hasPrimary =
            conn.prepareStatement("SELECT COUNT(*) FROM `$table` WHERE isPrimary = 1").use { stmt ->
                stmt.executeQuery().use { if (it.next()) it.getInt(1) > 0 else false }
            }
        if (hasPrimary) return
        // On an empty table the subquery yields NULL, so no row matches and nothing is updated.
        conn.prepareStatement(
            "UPDATE `$table` SET isPrimary = 1 WHERE id = " +
                "(SELECT id FROM `$table` ORDER BY updatedAt DESC LIMIT 1)",
        ).use { it.executeUpdate() }
    }
}
