/*
 * Callable as suspend (String, String) -> Unit: the first argument is the id and the second the
 * remark, both passed in that order to dao.updateRemark.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan123AccountDao

/** 123 云盘 ── 改备注。 */
class Pan123AccountRemarkUpdater(
    private val dao: Pan123AccountDao
) : suspend (String, String) -> Unit {
    override suspend fun invoke(id: String, remark: String) = dao.updateRemark(id, remark)
}
