/*
 * Callable as op(id); suspends while forwarding the id unchanged to C139AccountDao.deleteById.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.C139AccountDao

class C139DeleteOp(private val dao: C139AccountDao) {
    suspend operator fun invoke(id: String) {
        dao.deleteById(id)
    }
}
