/*
 * Room DAO for video_account, where rows are grouped by a platform string. Reads, the
 * active-account lookup, the count, the primary switch and clearing each take a platform and act
 * within it. Removing a single row or changing its remark goes by id alone.
 */
package com.eldeza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoAccountDao {
    /**
     * Sorts by platform first, then primary rows first, then newest updated_at, so each platform's
     * accounts sit together.
     */
    @Query("SELECT * FROM video_account ORDER BY platform, is_primary DESC, updated_at DESC")
    fun observeAccounts(): Flow<List<VideoAccountEntity>>

    @Query("SELECT * FROM video_account WHERE platform = :platform ORDER BY is_primary DESC, updated_at DESC")
    fun observeAccountsOf(platform: String): Flow<List<VideoAccountEntity>>

    @Query("SELECT * FROM video_account ORDER BY platform, is_primary DESC, updated_at DESC")
    suspend fun getAccounts(): List<VideoAccountEntity>

    /**
     * Returns null when the platform has no primary row, and only one row when several are
     * flagged.
     */
    @Query("SELECT * FROM video_account WHERE platform = :platform AND is_primary = 1 LIMIT 1")
    suspend fun getActive(platform: String): VideoAccountEntity?

    @Query("SELECT COUNT(*) FROM video_account WHERE platform = :platform")
    suspend fun countOf(platform: String): Int

    /**
     * The conflict is on id alone, so an upsert with an existing id replaces that row even when
     * its platform differs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(account: VideoAccountEntity)

    // Marks the given account as primary and clears the flag on the platform's other accounts
    @Query("UPDATE video_account SET is_primary = CASE WHEN id = :id THEN 1 ELSE 0 END WHERE platform = :platform")
    suspend fun setPrimary(platform: String, id: String)

    @Query("UPDATE video_account SET remark = :remark WHERE id = :id")
    suspend fun updateRemark(id: String, remark: String)

    /**
     * Deletes by id in any platform.
     */
    @Query("DELETE FROM video_account WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM video_account WHERE platform = :platform")
    suspend fun clearPlatform(platform: String)
}
