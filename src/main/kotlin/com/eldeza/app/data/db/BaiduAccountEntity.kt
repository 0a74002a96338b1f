package com.eldeza.app.data.db

/** 百度网盘账号；默认值即首个主账号 "baidu"。 */
data class BaiduAccountEntity(
    override val id: String = "baidu",
    val cookie: String = "",
    override val nickname: String = "",
    override val updatedAt: Long = System.currentTimeMillis(),
    override val isPrimary: Boolean = true,
    override val remark: String = "",
) : MultiAccountEntity
