/*
 * Exposes Xunlei's delete-by-id DAO call as a suspend function value.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.XunleiAccountDao

/** 迅雷删除账号：委托 dao.deleteById。 */
private class XunleiDeleteOp(private val dao: XunleiAccountDao) : suspend (String) -> Unit {
    /**
     * Callable as op(id) from a coroutine; the id reaches the DAO as given.
     */
    override suspend operator fun invoke(accountId: String) {
        dao.deleteById(accountId)
    }
}
