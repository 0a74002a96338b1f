/*
 * Callable as op(id, r); suspends while passing both values unchanged to
 * Pan123AccountDao.updateRemark.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan123AccountDao

class Pan123UpdateRemarkOp(private val dao: Pan123AccountDao) {
    suspend operator fun invoke(id: String, r: String) {
        dao.updateRemark(id, r)
    }
}
