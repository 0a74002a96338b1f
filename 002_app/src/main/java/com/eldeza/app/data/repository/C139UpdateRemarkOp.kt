/*
 * Callable as op(id, r); suspends while passing both values unchanged to
 * C139AccountDao.updateRemark.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.C139AccountDao

class C139UpdateRemarkOp(private val dao: C139AccountDao) {
    suspend operator fun invoke(id: String, r: String) {
        dao.updateRemark(id, r)
    }
}
