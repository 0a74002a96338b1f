/*
 * Room queries over pan123_account: single-row reads take one isPrimary row, lists sort primary
 * rows first, then by newest updatedAt.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface Pan123AccountDao {
    @Query("SELECT * FROM pan123_account WHERE isPrimary = 1 LIMIT 1")
    fun observeAccount(): Flow<Pan123AccountEntity?>

    @Query("SELECT * FROM pan123_account ORDER BY isPrimary DESC, updatedAt DESC")
    fun observeAccounts(): Flow<List<Pan123AccountEntity>>

    @Query("SELECT * FROM pan123_account ORDER BY isPrimary DESC, updatedAt DESC")
    suspend fun getAccounts(): List<Pan123AccountEntity>

    /**
     * Conflicts on id replace the whole row, so every field, including isPrimary and remark, comes
     * from the passed entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: Pan123AccountEntity)

    @Query("SELECT * FROM pan123_account WHERE isPrimary = 1 LIMIT 1")
    suspend fun getAccount(): Pan123AccountEntity?

    // 仅指定 id 为主号，其余全部取消
    @Query("UPDATE pan123_account SET isPrimary = CASE WHEN id = :id THEN 1 ELSE 0 END")
    suspend fun setPrimary(id: String)

    /**
     * An unknown id matches no row, so nothing changes.
     */
    @Query("UPDATE pan123_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    @Query("DELETE FROM pan123_account WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes every account row, leaving the single-row queries with null.
     */
    @Query("DELETE FROM pan123_account")
    suspend fun clear()
}
