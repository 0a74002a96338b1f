/*
 * Callable as op(id); suspends while forwarding the id unchanged to BaiduAccountDao.deleteById.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.BaiduAccountDao

class BaiduDeleteOp(private val dao: BaiduAccountDao) {
    suspend operator fun invoke(id: String) {
        dao.deleteById(id)
    }
}
