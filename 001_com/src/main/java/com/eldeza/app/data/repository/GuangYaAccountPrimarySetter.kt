/*
 * Implements suspend (String) -> Unit, so an instance is called like a function; each call
 * forwards the id to dao.setPrimary.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.data.db.GuangYaAccountDao

class GuangYaAccountPrimarySetter(
    private val dao: GuangYaAccountDao
) : suspend (String) -> Unit {
    override suspend fun invoke(id: String) = dao.setPrimary(id)
}
