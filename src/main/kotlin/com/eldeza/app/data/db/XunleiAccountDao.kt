package com.eldeza.app.data.db

import kotlinx.coroutines.flow.Flow

/** Xunlei account rows, several per platform with one primary. */
interface XunleiAccountDao {
    /** The primary account, or the newest one when none is flagged. */
    fun observeAccount(): Flow<XunleiAccountEntity?>

    fun observeAccounts(): Flow<List<XunleiAccountEntity>>

    suspend fun upsert(account: XunleiAccountEntity)

    suspend fun getAccount(): XunleiAccountEntity?

    suspend fun getAccounts(): List<XunleiAccountEntity>

    suspend fun setPrimary(id: String)

    suspend fun updateRemark(id: String, remark: String)

    suspend fun deleteById(id: String)

    suspend fun clear()
}
