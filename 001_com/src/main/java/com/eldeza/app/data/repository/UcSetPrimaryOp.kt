/*
 * Exposes UC's set-primary DAO call as a suspend function value.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.UCAccountDao

/** UC 设置主账号：委托 dao.setPrimary。 */
private class UcSetPrimaryOp(private val dao: UCAccountDao) : suspend (String) -> Unit {
    /**
     * Callable as op(id) from a coroutine; the id reaches the DAO as given.
     */
    override suspend operator fun invoke(accountId: String) {
        dao.setPrimary(accountId)
    }
}
