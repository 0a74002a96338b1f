package com.eldeza.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity for one c139 account; a default-built row gets id c139 and isPrimary true, so upserting
 * it replaces that row.
 */
@Entity(tableName = "c139_accounts")
data class C139AccountEntity(
    @PrimaryKey
    override val id: String = "c139",
    val cookie: String = "",
    override val nickname: String = "",
    val authorization: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = ""
) : MultiAccountEntity
