/*
 * Room DAO for the guangya_accounts table: Flow queries emit again when the table changes, and
 * suspend queries read it once. Writes insert or replace a row, flag one row as primary, edit a
 * remark, or delete rows. Both list queries put the primary rows first, then the oldest added.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GuangYaAccountDao {
    @Query("""
        SELECT * FROM guangya_accounts
        ORDER BY isPrimary DESC, addedAt ASC
    """)
    fun observeAccounts(): Flow<List<GuangYaAccountEntity>>

    @Query("""
        SELECT * FROM guangya_accounts
        WHERE isPrimary = 1
        ORDER BY addedAt ASC LIMIT 1
    """)
    /**
     * Emits null while no row has isPrimary = 1; if several rows do, the one with the earliest
     * addedAt wins.
     */
    fun observeAccount(): Flow<GuangYaAccountEntity?>

    @Query("""
        SELECT * FROM guangya_accounts
        ORDER BY isPrimary DESC, addedAt ASC
    """)
    suspend fun getAccounts(): List<GuangYaAccountEntity>

    @Query("""
        SELECT * FROM guangya_accounts
        WHERE isPrimary = 1
        ORDER BY addedAt ASC LIMIT 1
    """)
    suspend fun getAccount(): GuangYaAccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: GuangYaAccountEntity)

    // Marks the given account as primary and clears the flag on all others
    @Query("UPDATE guangya_accounts SET isPrimary = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setPrimary(id: String)

    /**
     * An id that matches no row updates nothing and raises no error.
     */
    @Query("UPDATE guangya_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM guangya_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes every account, so observeAccount then emits null.
     */
    @Query("DELETE FROM guangya_accounts")
    suspend fun clear()
}
