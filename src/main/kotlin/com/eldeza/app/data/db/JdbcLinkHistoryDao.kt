/*
 * Keeps link history through a JdbcRowTable. observeAll and search read its in-memory rows flow,
 * newest id first, while insert, delete and clear run on the IO dispatcher and then reload it.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** JDBC implementation of [LinkHistoryDao] over the `link_history` table. */
internal class JdbcLinkHistoryDao(conn: Connection) : LinkHistoryDao {
    /**
     * id is not in columns because SQLite assigns it, and values must follow the columns order.
     */
    private val table = JdbcRowTable(
        conn = conn,
        table = "link_history",
        columns = listOf("url", "title", "platform", "pwd", "createTime"),
        read = { rs ->
            LinkHistoryEntity(
                id = rs.getLong("id"),
                url = rs.getString("url"),
                title = rs.getString("title"),
                platform = rs.getString("platform"),
                pwd = rs.getString("pwd"),
                createTime = rs.getLong("createTime"),
            )
        },
        values = { listOf(it.url, it.title, it.platform, it.pwd, it.createTime) },
    )

    override fun observeAll(): Flow<List<LinkHistoryEntity>> = table.rows

    /**
     * Matches url or title regardless of case, on every new list from rows.
     */
    override fun search(query: String): Flow<List<LinkHistoryEntity>> = table.rows.map { list ->
        list.filter { it.url.contains(query, ignoreCase = true) || it.title.contains(query, ignoreCase = true) }
    }

    /**
     * Returns the id read back through last_insert_rowid.
     */
    override suspend fun insert(entity: LinkHistoryEntity): Long = dbIo { table.insert(entity) }

    override suspend fun delete(id: Long) = dbIo { table.delete(id) }

    override suspend fun clear() = dbIo { table.clear() }
}
