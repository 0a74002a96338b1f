/*
 * Holds a UC account's cookie and profile; by default the id is "uc" and the account is primary.
 */
package com.eldeza.app.data.db

data class UCAccountEntity(
    override val id: String = "uc",
    val cookie: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = ""
) : MultiAccountEntity
