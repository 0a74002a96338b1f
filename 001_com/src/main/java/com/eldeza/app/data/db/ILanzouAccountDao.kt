/*
 * Room queries over ilanzou_accounts: Flow and one-shot reads that list the primary account first,
 * then the newest by updatedAt, plus writes that replace rows, reassign primary, edit remarks and
 * delete.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ILanzouAccountDao {
    /**
     * Emits null when no row is primary; if several are, LIMIT 1 picks one without a defined
     * order.
     */
    @Query("SELECT * FROM ilanzou_accounts WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<ILanzouAccountEntity?>

    @Query("SELECT * FROM ilanzou_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAccounts(): Flow<List<ILanzouAccountEntity>>

    @Query("SELECT * FROM ilanzou_accounts WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): ILanzouAccountEntity?

    @Query("SELECT * FROM ilanzou_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    suspend fun getAccounts(): List<ILanzouAccountEntity>

    /**
     * REPLACE removes any row with a conflicting key before inserting, so every column, isPrimary
     * included, is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: ILanzouAccountEntity)

    // Marks the given account as primary and every other account as non-primary.
    @Query("UPDATE ilanzou_accounts SET isPrimary = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setPrimary(id: String)

    @Query("UPDATE ilanzou_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM ilanzou_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM ilanzou_accounts")
    suspend fun clear()
}
