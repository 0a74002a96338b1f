package com.eldeza.app.data.db

/** 迅雷账号：访问令牌、刷新令牌与验证码令牌随设备 id 一起保存。 */
data class XunleiAccountEntity(
    override val id: String = "xunlei",
    val accessToken: String = "",
    val refreshToken: String = "",
    val deviceId: String = "",
    val captchaToken: String = "",
    override val nickname: String = "",
    /** 登录方式；旧行没有这一列时为空。 */
    val authType: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = "",
    /** 迅雷用户 id（sub）。 */
    val userId: String = "",
) : MultiAccountEntity
