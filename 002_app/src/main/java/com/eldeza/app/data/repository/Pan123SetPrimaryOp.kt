/*
 * Callable as op(id); suspends while forwarding the id unchanged to Pan123AccountDao.setPrimary.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan123AccountDao

class Pan123SetPrimaryOp(private val dao: Pan123AccountDao) {
    suspend operator fun invoke(id: String) {
        dao.setPrimary(id)
    }
}
