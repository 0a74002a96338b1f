/*
 * Room row for uc_account, holding a cookie and the shared multi-account fields.
 */
package com.eldeza.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With the default id 'uc' and isPrimary true, a row built from defaults is the one the DAO's
 * single-account queries read.
 */
@Entity(tableName = "uc_account")
data class UCAccountEntity(
    @PrimaryKey
    override val id: String = "uc",
    val cookie: String = "",
    override val nickname: String = "",
    @ColumnInfo(name = "updated_at")
    override val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "is_primary")
    override val isPrimary: Boolean = true,
    override val remark: String = ""
) : MultiAccountEntity
