package com.eldeza.app.data.db

/**
 * Holds one video platform's account cookie. Unlike UCAccountEntity, id and platform need values,
 * and it starts non-primary.
 */
data class VideoAccountEntity(
    override val id: String,
    val platform: String,
    val cookie: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = false,
    override val remark: String = ""
) : MultiAccountEntity
