/*
 * Callable as suspend (String) -> Unit; the id goes unchanged to dao.setPrimary, whose result is
 * the call's result.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan123AccountDao

/** 123 云盘 ── 设主账号。 */
class Pan123AccountPrimarySetter(
    private val dao: Pan123AccountDao
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) = dao.setPrimary(id)
}
