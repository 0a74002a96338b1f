package com.eldeza.app.data.security

/**
 * 数据库加密等级。
 */
enum class DbEncryptionLevel(val id: String, val label: String) {
    /**
     * Each id is stored in settings. Changing one makes fromId fall back to NORMAL for existing
     * users.
     */
    LOOSE("loose", "宽松"),
    NORMAL("normal", "普通"),
    STRICT("strict", "较为严格"),
    STRICTEST("strictest", "严格");

    /** STRICTEST 档暂不支持（须 SQLCipher 原生库）。 */
    fun isSupported(): Boolean = this != STRICTEST

    /** 是否与本机绑定。 */
    fun isMachineBound(): Boolean = this == NORMAL || this == STRICT

    companion object {
        /** 按 id 查找等级；未知 id 默认 [NORMAL]。 */
        fun fromId(id: String?): DbEncryptionLevel =
            entries.firstOrNull { it.id == id } ?: NORMAL
    }
}
