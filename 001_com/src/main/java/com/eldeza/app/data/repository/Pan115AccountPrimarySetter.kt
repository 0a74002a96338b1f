/*
 * Callable as suspend (String) -> Unit; the id goes unchanged to dao.setPrimary, whose result is
 * the call's result.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan115AccountDao

/** 115 ── 设主账号。 */
class Pan115AccountPrimarySetter(
    private val dao: Pan115AccountDao
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) = dao.setPrimary(id)
}
