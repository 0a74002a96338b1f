/*
 * Exposes Baidu's set-primary DAO call as a suspend function value.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.BaiduAccountDao

/** 百度设置主账号：委托 dao.setPrimary。 */
private class BaiduSetPrimaryOp(private val dao: BaiduAccountDao) : suspend (String) -> Unit {
    /**
     * Callable as op(id) from a coroutine; the id reaches the DAO as given.
     */
    override suspend operator fun invoke(accountId: String) {
        dao.setPrimary(accountId)
    }
}
