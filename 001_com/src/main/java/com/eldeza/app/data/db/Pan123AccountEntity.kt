/*
 * Pan123 account row storing accessToken and account; defaults give a primary row under a fixed
 * id, updatedAt stamped at construction time.
 */
package com.eldeza.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pan123_account")
data class Pan123AccountEntity(
    @PrimaryKey override val id: String = "pan123",
    val accessToken: String = "",
    val account: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = ""
) : MultiAccountEntity
