package com.eldeza.app.data.db

/** 蓝奏账号凭据。 */
data class LanzouAccountEntity(
    override val id: String = "lanzou",
    val cookie: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = "",
) : MultiAccountEntity
