/*
 * Callable as suspend (String, String) -> Unit: the first argument is the id and the second the
 * remark, both passed in that order to dao.updateRemark.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.C139AccountDao

/** 移动云盘（139）── 改备注。 */
class C139AccountRemarkUpdater(
    private val dao: C139AccountDao
) : suspend (String, String) -> Unit {
    override suspend fun invoke(id: String, remark: String) = dao.updateRemark(id, remark)
}
