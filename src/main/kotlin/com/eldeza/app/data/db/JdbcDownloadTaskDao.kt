/*
 * Stores DownloadTaskEntity rows in download_task through a JdbcRowTable. Inserts and full updates
 * write all COLUMNS in order from the values lambda, turning the two header maps into JSON text
 * that read parses back. Status, progress, completion and direct-write changes instead run their
 * own UPDATE through table.execute. Every write reloads the whole table into the rows flow that
 * observeAll returns.
 */
package com.eldeza.app.data.db

import java.sql.Connection
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

/** JDBC implementation of [DownloadTaskDao] over the `download_task` table; header maps are stored as JSON. */
internal class JdbcDownloadTaskDao(conn: Connection) : DownloadTaskDao {
    /**
     * There are 22 values, one per COLUMNS entry and in the same order; an empty header map is
     * stored as "{}".
     */
    private val table = JdbcRowTable(
        conn = conn,
        table = "download_task",
        columns = COLUMNS,
        read = ::read,
        values = {
            listOf(
                it.url, it.fileName, it.savePath, it.saveDir, it.status, it.totalSize, it.downloadedSize,
                it.avgSpeed, JSONObject(it.headers).toString(), it.platform, it.referer, it.threads,
                it.mergeAudioUrl, JSONObject(it.audioHeaders).toString(), it.motionUrl, it.fallbackUrl,
                it.originalUrl, it.chunkPlan, it.directPart, it.directChunkSize, it.engineTaskId, it.createTime,
            )
        },
    )

    /**
     * Columns are read by name, so the SELECT * column order does not matter here.
     */
    private fun read(rs: ResultSet) = DownloadTaskEntity(
        id = rs.getLong("id"),
        url = rs.getString("url"),
        fileName = rs.getString("fileName"),
        savePath = rs.getString("savePath"),
        saveDir = rs.getString("saveDir"),
        status = rs.getInt("status"),
        totalSize = rs.getLong("totalSize"),
        downloadedSize = rs.getLong("downloadedSize"),
        avgSpeed = rs.getLong("avgSpeed"),
        headers = headerMap(rs.getString("headers")),
        platform = rs.getString("platform"),
        referer = rs.getString("referer"),
        threads = rs.getInt("threads"),
        mergeAudioUrl = rs.getString("mergeAudioUrl"),
        audioHeaders = headerMap(rs.getString("audioHeaders")),
        motionUrl = rs.getString("motionUrl"),
        fallbackUrl = rs.getString("fallbackUrl"),
        originalUrl = rs.getString("originalUrl"),
        chunkPlan = rs.getString("chunkPlan"),
        directPart = rs.getString("directPart"),
        directChunkSize = rs.getLong("directChunkSize"),
        engineTaskId = rs.getString("engineTaskId"),
        createTime = rs.getLong("createTime"),
    )

    /**
     * Reads every key as a string, so {"Referer":"a"} becomes mapOf("Referer" to "a").
     */
    private fun headerMap(json: String): Map<String, String> =
        JSONObject(json).let { o -> o.keySet().associateWith { o.getString(it) } }

    override fun observeAll(): Flow<List<DownloadTaskEntity>> = table.rows

    /**
     * Queries the table again instead of reading the rows flow.
     */
    override suspend fun listAll(): List<DownloadTaskEntity> = dbIo { table.loadAll() }

    override suspend fun get(id: Long): DownloadTaskEntity? = dbIo { table.get(id) }

    override suspend fun insert(task: DownloadTaskEntity): Long = dbIo { table.insert(task) }

    /**
     * Matches on task.id, so an id that matches no row, such as 0 for a task not yet inserted,
     * changes nothing.
     */
    override suspend fun update(task: DownloadTaskEntity) = dbIo { table.update(task.id, task) }

    override suspend fun updateStatus(id: Long, status: Int) =
        dbIo { table.execute("UPDATE download_task SET status = ? WHERE id = ?", status, id) }

    /**
     * Writes status along with the sizes, so each progress report also sets the status, and each
     * call reloads the whole table into rows.
     */
    override suspend fun updateProgress(id: Long, status: Int, downloadedSize: Long, totalSize: Long) = dbIo {
        table.execute(
            "UPDATE download_task SET status = ?, downloadedSize = ?, totalSize = ? WHERE id = ?",
            status, downloadedSize, totalSize, id,
        )
    }

    /**
     * Leaves downloadedSize and totalSize as the last progress write set them.
     */
    override suspend fun complete(id: Long, status: Int, savePath: String, avgSpeed: Long) = dbIo {
        table.execute(
            "UPDATE download_task SET status = ?, savePath = ?, avgSpeed = ? WHERE id = ?",
            status, savePath, avgSpeed, id,
        )
    }

    override suspend fun updateDirect(id: Long, directPart: String, directChunkSize: Long) = dbIo {
        table.execute(
            "UPDATE download_task SET directPart = ?, directChunkSize = ? WHERE id = ?",
            directPart, directChunkSize, id,
        )
    }

    override suspend fun delete(id: Long) = dbIo { table.delete(id) }

    companion object {
        /**
         * Shared by this DAO's INSERT and UPDATE statements and by the download_task CREATE TABLE
         * in AppDatabase. A new column belongs here, in values and in read, and also in
         * AppDatabase's number set when it is numeric.
         */
        val COLUMNS = listOf(
            "url", "fileName", "savePath", "saveDir", "status", "totalSize", "downloadedSize", "avgSpeed",
            "headers", "platform", "referer", "threads", "mergeAudioUrl", "audioHeaders", "motionUrl",
            "fallbackUrl", "originalUrl", "chunkPlan", "directPart", "directChunkSize", "engineTaskId", "createTime",
        )
    }
}
