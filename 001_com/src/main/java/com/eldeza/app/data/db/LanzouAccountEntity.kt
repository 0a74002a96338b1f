/*
 * Models one Lanzou account with its cookie, where a bare instance is a primary account with id
 * "lanzou" stamped at creation.
 */
package com.eldeza.app.data.db

data class LanzouAccountEntity(
    override val id: String = "lanzou",
    val cookie: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = "",
) : MultiAccountEntity
