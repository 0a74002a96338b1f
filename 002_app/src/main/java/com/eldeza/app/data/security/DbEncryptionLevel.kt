package com.eldeza.app.data.security

/**
 * 数据库加密档次，强度由低到高。档次可切换：切档时以旧档取出密钥、再按新档重新封装
 * （[DbKeyStore.switchLevel]）。
 *
 *  LOOSE     宽松
 *  NORMAL    普通，密钥绑定本机设备
 *  STRICT    较为严格，密钥绑定本机设备
 *  STRICTEST 严格，需要 SQLCipher 原生库，暂未支持
 */
enum class DbEncryptionLevel(
    /** 持久化到 SettingsRepository 的标识。 */
    val id: String,
    /** 展示给用户看的中文标签。 */
    val label: String,
) {
    /**
     * Entries run weakest to strongest. The ids are persisted, so renaming one makes fromId fall
     * back to NORMAL.
     */
    LOOSE("loose", "宽松"),
    NORMAL("normal", "普通"),
    STRICT("strict", "较为严格"),
    STRICTEST("strictest", "严格");

    /**
     * 是否已支持。STRICTEST 需 SQLCipher 原生库，暂未支持；NORMAL / STRICT 的密钥封装依赖 Windows
     * （MachineGuid / DPAPI），其它系统上不可用。
     */
    val isSupported: Boolean get() = this != STRICTEST && (!isMachineBound || onWindows)

    /** 是否把密钥绑在本机设备上（NORMAL / STRICT）。 */
    val isMachineBound: Boolean get() = this == NORMAL || this == STRICT

    companion object {
        private val onWindows = System.getProperty("os.name").orEmpty().lowercase().contains("win")

        /** 由持久化标识还原档次；未知或缺省时回落到 [NORMAL]。 */
        fun fromId(id: String?): DbEncryptionLevel =
            entries.firstOrNull { it.id == id } ?: NORMAL
    }
}
