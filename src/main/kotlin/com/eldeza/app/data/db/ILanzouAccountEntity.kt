package com.eldeza.app.data.db

/** 蓝奏云优享版账号：appToken 是访问凭据，密码留作重新登录。 */
data class ILanzouAccountEntity(
    override val id: String = "ilanzou",
    val appToken: String = "",
    val uuid: String = "",
    val account: String = "",
    val password: String = "",
    val userId: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = "",
) : MultiAccountEntity
