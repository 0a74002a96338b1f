/*
 * Room queries over quark_account; observe variants return Flows that re-emit when the table
 * changes, while suspend variants read once.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QuarkAccountDao {
    /**
     * Emits null while no row has isPrimary = 1, e.g. after clear or setPrimary with an unknown
     * id.
     */
    @Query("SELECT * FROM quark_account WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<QuarkAccountEntity?>

    /**
     * Primary first, then newest: rows A (primary, updatedAt 1), B (3), C (2) come out A, B, C.
     */
    @Query("SELECT * FROM quark_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAccounts(): Flow<List<QuarkAccountEntity>>

    @Query("SELECT * FROM quark_account ORDER BY isPrimary DESC, updatedAt DESC")
    suspend fun getAccounts(): List<QuarkAccountEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: QuarkAccountEntity)

    @Query("SELECT * FROM quark_account WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): QuarkAccountEntity?

    // 仅指定 id 为主号，其余全部取消
    @Query("UPDATE quark_account SET isPrimary = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setPrimary(id: String)

    @Query("UPDATE quark_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM quark_account WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM quark_account")
    suspend fun clear()
}
