package com.eldeza.app.data.db

import kotlinx.coroutines.flow.Flow

/** Download task rows, newest first. */
interface DownloadTaskDao {
    fun observeAll(): Flow<List<DownloadTaskEntity>>

    suspend fun listAll(): List<DownloadTaskEntity>

    suspend fun get(id: Long): DownloadTaskEntity?

    /** Inserts [task] (its id is ignored) and returns the new id. */
    suspend fun insert(task: DownloadTaskEntity): Long

    /** Rewrites every column of the row with [task]'s id. */
    suspend fun update(task: DownloadTaskEntity)

    suspend fun updateStatus(id: Long, status: Int)

    suspend fun updateProgress(id: Long, status: Int, downloadedSize: Long, totalSize: Long)

    suspend fun complete(id: Long, status: Int, savePath: String, avgSpeed: Long)

    suspend fun updateDirect(id: Long, directPart: String, directChunkSize: Long)

    suspend fun delete(id: Long)
}
