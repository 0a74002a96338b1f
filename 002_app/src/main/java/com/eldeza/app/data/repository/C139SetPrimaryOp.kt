/*
 * Callable as op(id); suspends while forwarding the id unchanged to C139AccountDao.setPrimary.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.C139AccountDao

class C139SetPrimaryOp(private val dao: C139AccountDao) {
    suspend operator fun invoke(id: String) {
        dao.setPrimary(id)
    }
}
