/*
 * Room row for video_account, keyed by id and grouped by platform. Unlike UCAccountEntity, it
 * needs an explicit id and is not primary by default.
 */
package com.eldeza.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "video_account")
data class VideoAccountEntity(
    @PrimaryKey
    override val id: String,
    val platform: String,
    val cookie: String = "",
    override val nickname: String = "",
    @ColumnInfo(name = "updated_at")
    override val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "is_primary")
    override val isPrimary: Boolean = false,
    override val remark: String = ""
) : MultiAccountEntity
