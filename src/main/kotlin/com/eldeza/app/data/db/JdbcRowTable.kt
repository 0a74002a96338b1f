package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.ResultSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A table keyed by an AUTOINCREMENT `id` (bookmarks, link history, download tasks). [rows] holds
 * every row, newest id first, and is reloaded after each write made through this object.
 * [values] gives a row's values in the order of [columns] (the id is not among them).
 */
internal class JdbcRowTable<T>(
    private val conn: Connection,
    private val table: String,
    private val columns: List<String>,
    private val read: (ResultSet) -> T,
    private val values: (T) -> List<Any?>,
) {
    private val _rows = MutableStateFlow(loadAll())
    val rows: StateFlow<List<T>> = _rows

    fun loadAll(): List<T> = query("SELECT * FROM `$table` ORDER BY id DESC")

    fun get(id: Long): T? = query("SELECT * FROM `$table` WHERE id = ?", id).firstOrNull()

    private fun query(sql: String, vararg args: Any?): List<T> = synchronized(conn) {
        conn.prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(read(rs)) } }
        }
    }

    /** Inserts [value] under a new id and returns that id. */
    fun insert(value: T): Long {
        val id = synchronized(conn) {
            val cols = columns.joinToString(",") { "`$it`" }
            conn.prepareStatement("INSERT INTO `$table` ($cols) VALUES (${columns.joinToString(",") { "?" }})").use { ps ->
                values(value).forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeUpdate()
            }
            conn.createStatement().use { st -> st.executeQuery("SELECT last_insert_rowid()").use { it.next(); it.getLong(1) } }
        }
        synchronized(conn) { _rows.value = loadAll() }
        return id
    }

    fun update(id: Long, value: T) = execute(
        "UPDATE `$table` SET ${columns.joinToString(",") { "`$it` = ?" }} WHERE id = ?",
        *(values(value) + id).toTypedArray(),
    )

    /** Runs one write statement with [args] as its parameters, then reloads [rows]. */
    fun execute(sql: String, vararg args: Any?) {
        synchronized(conn) {
            conn.prepareStatement(sql).use { ps ->
                args.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeUpdate()
            }
        }
        synchronized(conn) { _rows.value = loadAll() }
    }

    fun delete(id: Long) = execute("DELETE FROM `$table` WHERE id = ?", id)

    fun clear() = execute("DELETE FROM `$table`")
}
