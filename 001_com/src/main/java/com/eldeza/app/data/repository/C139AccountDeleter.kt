/*
 * Callable as suspend (String) -> Unit; the id goes unchanged to dao.deleteById, and the call
 * suspends until the DAO returns.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.C139AccountDao

/** 移动云盘（139）── 按 id 删除账号行。 */
class C139AccountDeleter(
    private val dao: C139AccountDao
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) = dao.deleteById(id)
}
