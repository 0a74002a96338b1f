/*
 * Defines the storage contract for Lanzou accounts: flows for the current account and the whole
 * list, plus suspend calls to upsert, pick a primary, edit remarks, delete and clear.
 */
package com.eldeza.app.data.db

import kotlinx.coroutines.flow.Flow

interface LanzouAccountDao {
    fun observeAccount(): Flow<LanzouAccountEntity?>

    fun observeAccounts(): Flow<List<LanzouAccountEntity>>

    suspend fun upsert(account: LanzouAccountEntity)

    suspend fun getAccount(): LanzouAccountEntity?

    suspend fun getAccounts(): List<LanzouAccountEntity>

    suspend fun setPrimary(id: String)

    suspend fun updateRemark(id: String, remark: String)

    suspend fun deleteById(id: String)

    suspend fun clear()
}
