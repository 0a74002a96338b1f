/*
 * Keeps bookmarks through a JdbcRowTable. observeAll and search read its in-memory rows flow,
 * newest first, while writes run on the IO dispatcher through dbIo and then reload that flow.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** JDBC implementation of [BookmarkDao] over the `bookmarks` table. */
internal class JdbcBookmarkDao(conn: Connection) : BookmarkDao {
    /**
     * columns and the values lambda must list fields in the same order; id is left out and
     * assigned by SQLite on insert.
     */
    private val table = JdbcRowTable(
        conn = conn,
        table = "bookmarks",
        columns = listOf("link", "title", "platform", "pwd", "category", "createTime"),
        read = { rs ->
            BookmarkEntity(
                id = rs.getLong("id"),
                link = rs.getString("link"),
                title = rs.getString("title"),
                platform = rs.getString("platform"),
                pwd = rs.getString("pwd"),
                category = rs.getString("category"),
                createTime = rs.getLong("createTime"),
            )
        },
        values = { listOf(it.link, it.title, it.platform, it.pwd, it.category, it.createTime) },
    )

    override fun observeAll(): Flow<List<BookmarkEntity>> = table.rows

    /**
     * Filters each emitted list in memory, ignoring case; the query "pan" keeps a bookmark titled
     * "My Pan Link".
     */
    override fun search(query: String): Flow<List<BookmarkEntity>> = table.rows.map { list ->
        list.filter { it.link.contains(query, ignoreCase = true) || it.title.contains(query, ignoreCase = true) }
    }

    override suspend fun insert(entity: BookmarkEntity): Long = dbIo { table.insert(entity) }

    override suspend fun delete(id: Long) = dbIo { table.delete(id) }

    override suspend fun clear() = dbIo { table.clear() }
}
