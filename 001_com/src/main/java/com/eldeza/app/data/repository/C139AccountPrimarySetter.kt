/*
 * Callable as suspend (String) -> Unit; the id goes unchanged to dao.setPrimary, whose result is
 * the call's result.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.C139AccountDao

/** 移动云盘（139）── 设主账号。 */
class C139AccountPrimarySetter(
    private val dao: C139AccountDao
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) = dao.setPrimary(id)
}
