/*
 * Room queries over pan115_account: setPrimary moves the isPrimary flag the single-row queries
 * read; lists sort primary first, then newest updatedAt.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface Pan115AccountDao {
    @Query("SELECT * FROM pan115_account WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<Pan115AccountEntity?>

    @Query("SELECT * FROM pan115_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAccounts(): Flow<List<Pan115AccountEntity>>

    @Query("SELECT * FROM pan115_account ORDER BY isPrimary DESC, updatedAt DESC")
    suspend fun getAccounts(): List<Pan115AccountEntity>

    /**
     * REPLACE overwrites a row with the same id, so saving under an existing id refreshes that row
     * rather than adding one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: Pan115AccountEntity)

    @Query("SELECT * FROM pan115_account WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): Pan115AccountEntity?

    // 仅指定 id 为主号，其余全部取消
    @Query("UPDATE pan115_account SET isPrimary = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setPrimary(id: String)

    @Query("UPDATE pan115_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    /**
     * Deleting the only primary row leaves none flagged, so getAccount and observeAccount yield
     * null until setPrimary runs.
     */
    @Query("DELETE FROM pan115_account WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM pan115_account")
    suspend fun clear()
}
