/*
 * Callable as suspend (String) -> Unit; the id goes unchanged to dao.deleteById, and the call
 * suspends until the DAO returns.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan115AccountDao

/**
 * 115 ── 按 id 删除账号行。
 */
class Pan115AccountDeleter(
    private val dao: Pan115AccountDao
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) = dao.deleteById(id)
}
