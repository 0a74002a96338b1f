package com.eldeza.app.data.db

import androidx.room.PrimaryKey

/**
 * 夸克网盘账号表
 */
@androidx.room.Entity(tableName = "quark_accounts")
@androidx.compose.runtime.Immutable
data class QuarkAccountEntity(
    @PrimaryKey override val id: String = "quark",
    val cookie: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = ""
) : MultiAccountEntity
