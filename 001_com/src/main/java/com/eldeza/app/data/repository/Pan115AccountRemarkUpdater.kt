/*
 * Callable as suspend (String, String) -> Unit: the first argument is the id and the second the
 * remark, both passed in that order to dao.updateRemark.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan115AccountDao

/** 115 ── 改备注。 */
class Pan115AccountRemarkUpdater(
    private val dao: Pan115AccountDao
) : suspend (String, String) -> Unit {
    override suspend fun invoke(id: String, remark: String) = dao.updateRemark(id, remark)
}
