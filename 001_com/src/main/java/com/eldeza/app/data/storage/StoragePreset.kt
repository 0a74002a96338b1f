package com.eldeza.app.data.storage

/**
 * 数据库目录预设。
 */
enum class StoragePreset {
    /** 平台默认位置。 */
    DEFAULT,

    /** 应用目录内。 */
    APP_DIR,

    /** 用户指定。 */
    CUSTOM,
}
