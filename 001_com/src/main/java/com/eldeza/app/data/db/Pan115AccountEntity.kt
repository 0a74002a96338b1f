/*
 * Pan115 account row holding a cookie; defaults give a primary row under a fixed id, stamped with
 * construction time.
 */
package com.eldeza.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pan115_account")
data class Pan115AccountEntity(
    @PrimaryKey override val id: String = "pan115",
    val cookie: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = ""
) : MultiAccountEntity
