/*
 * Room DAO over c139_accounts: reads come as one-shot lists or observed Flows with the primary
 * account first and then newest update first, and writes cover upsert, remark edits, primary
 * switching and deletes.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface C139AccountDao {

    @Query("SELECT * FROM c139_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAccounts(): Flow<List<C139AccountEntity>>

    @Query("SELECT * FROM c139_accounts ORDER BY isPrimary DESC, updatedAt DESC")
    suspend fun getAccounts(): List<C139AccountEntity>

    /**
     * Emits null when no row has isPrimary set, for example after deleteById removes the primary,
     * since no other row is promoted.
     */
    @Query("SELECT * FROM c139_accounts WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<C139AccountEntity?>

    @Query("SELECT * FROM c139_accounts WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): C139AccountEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: C139AccountEntity)

    // Flags the given account as primary and clears the flag on all others
    @Query("UPDATE c139_accounts SET isPrimary = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setPrimary(id: String)

    /**
     * Changes nothing if no row has this id.
     */
    @Query("UPDATE c139_accounts SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM c139_accounts WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM c139_accounts")
    suspend fun clear()
}
