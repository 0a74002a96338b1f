/*
 * Callable as op(id); suspends while forwarding the id unchanged to Pan115AccountDao.setPrimary.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.Pan115AccountDao

class Pan115SetPrimaryOp(private val dao: Pan115AccountDao) {
    suspend operator fun invoke(id: String) {
        dao.setPrimary(id)
    }
}
