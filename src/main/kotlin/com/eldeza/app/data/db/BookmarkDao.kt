package com.eldeza.app.data.db

import kotlinx.coroutines.flow.Flow

/** Bookmarked share links, newest first. */
interface BookmarkDao {
    fun observeAll(): Flow<List<BookmarkEntity>>

    /** Bookmarks whose link or title contains [query]. */
    fun search(query: String): Flow<List<BookmarkEntity>>

    suspend fun insert(entity: BookmarkEntity): Long

    suspend fun delete(id: Long)

    suspend fun clear()
}
