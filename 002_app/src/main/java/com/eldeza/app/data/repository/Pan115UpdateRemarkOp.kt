/*
 * Callable as op(id, r); suspends while passing both values unchanged to
 * Pan115AccountDao.updateRemark.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan115AccountDao

class Pan115UpdateRemarkOp(private val dao: Pan115AccountDao) {
    suspend operator fun invoke(id: String, r: String) {
        dao.updateRemark(id, r)
    }
}
