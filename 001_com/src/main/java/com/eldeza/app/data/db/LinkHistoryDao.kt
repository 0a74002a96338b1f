/*
 * Defines storage for link history, with observable full and query-filtered lists, an insert that
 * returns a Long, and calls to delete and clear.
 */
package com.eldeza.app.data.db

import kotlinx.coroutines.flow.Flow

interface LinkHistoryDao {
    fun observeAll(): Flow<List<LinkHistoryEntity>>

    fun search(query: String): Flow<List<LinkHistoryEntity>>

    suspend fun insert(entity: LinkHistoryEntity): Long

    suspend fun delete(id: Long)

    suspend fun clear()
}
