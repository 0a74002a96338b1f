/*
 * Callable as op(id); suspends while forwarding the id unchanged to GuangYaAccountDao.setPrimary,
 * with no checks.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.GuangYaAccountDao

class GuangYaSetPrimaryOp(private val dao: GuangYaAccountDao) {
    suspend operator fun invoke(id: String) {
        dao.setPrimary(id)
    }
}
