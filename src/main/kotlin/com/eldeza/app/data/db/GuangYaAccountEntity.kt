package com.eldeza.app.data.db

/** 光鸭云盘账号：令牌对与设备标识。 */
data class GuangYaAccountEntity(
    override val id: String = "guangya",
    val accessToken: String = "",
    val refreshToken: String = "",
    val deviceId: String = "",
    val deviceSign: String = "",
    val account: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = "",
) : MultiAccountEntity
