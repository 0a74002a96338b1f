/*
 * Room DAO for the uc_account table. The single-account reads look only at the row whose id is
 * 'uc', which is UCAccountEntity's default id. The list reads put the primary row first, then
 * newer updated_at values.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UCAccountDao {
    /**
     * Emits null while no row with id 'uc' exists.
     */
    @Query("SELECT * FROM uc_account WHERE id = 'uc'")
    fun observeAccount(): Flow<UCAccountEntity?>

    /**
     * REPLACE overwrites any existing row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: UCAccountEntity)

    @Query("SELECT * FROM uc_account WHERE id = 'uc' LIMIT 1")
    suspend fun getAccount(): UCAccountEntity?

    @Query("SELECT * FROM uc_account ORDER BY is_primary DESC, updated_at DESC")
    fun observeAccounts(): Flow<List<UCAccountEntity>>

    /**
     * Sorts rows with is_primary = 1 ahead of the rest, and sorts each group by newest updated_at.
     */
    @Query("SELECT * FROM uc_account ORDER BY is_primary DESC, updated_at DESC")
    suspend fun getAccounts(): List<UCAccountEntity>

    // Marks the given account as primary and clears the flag on all others
    @Query("UPDATE uc_account SET is_primary = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setPrimary(id: String)

    /**
     * An id with no matching row changes nothing.
     */
    @Query("UPDATE uc_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM uc_account WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM uc_account")
    suspend fun clear()
}
