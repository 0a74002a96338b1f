package com.eldeza.app.data.db

import kotlinx.coroutines.flow.Flow

/** Baidu account rows, several per platform with one primary. */
interface BaiduAccountDao {
    /** The primary account, or the newest one when none is flagged. */
    fun observeAccount(): Flow<BaiduAccountEntity?>

    fun observeAccounts(): Flow<List<BaiduAccountEntity>>

    suspend fun upsert(account: BaiduAccountEntity)

    suspend fun getAccount(): BaiduAccountEntity?

    suspend fun getAccounts(): List<BaiduAccountEntity>

    suspend fun setPrimary(id: String)

    suspend fun updateRemark(id: String, remark: String)

    suspend fun deleteById(id: String)

    suspend fun clear()
}
