/*
 * Reads the database encryption level saved in settings and works out which level the key file
 * actually carries from markers in its text. switchTo rewraps the key through DbKeyStore and saves
 * the new level. effectiveLevel and switchTo both trust the file's detected level over the
 * setting.
 */
package com.eldeza.app.data.security

import com.eldeza.app.AppContext
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.Log
import kotlin.text.Charsets

/**
 * 数据库加密等级管理：读取当前档位，并把主密钥切换到目标档。
 */
object DbEncryptionManager {

    private const val TAG = "YunX-Storage"

    fun currentLevel(): DbEncryptionLevel =
        DbEncryptionLevel.fromId(SettingsRepository().getDbEncryptionLevel())

    /** 密钥文件不存在时取偏好中的等级，否则取实际包裹的等级（识别不出视为 LOOSE）。 */
    fun effectiveLevel(): DbEncryptionLevel {
        // With no key file, the setting decides. With a file that is unwrapped or unrecognised,
        // the result is LOOSE.
        if (!keyFile().isFile) return currentLevel()
        return wrappedLevel() ?: DbEncryptionLevel.LOOSE
    }

    /**
     * 切换到 [target]。成功后记录新档并返回源档。
     */
    fun switchTo(target: DbEncryptionLevel): Result<DbEncryptionLevel> = runCatching {
        // The exception is caught by runCatching, so STRICTEST yields a logged failure before the
        // key file is touched.
        require(target.isSupported()) { "「${target.label}」档需要 SQLCipher 原生库，暂未支持" }
        val repo = SettingsRepository()
        val current = DbEncryptionLevel.fromId(repo.getDbEncryptionLevel())
        val file = keyFile()
        // 以密钥文件中实际包裹的等级为源档，识别不出则用偏好中的等级
        val source = wrappedLevel() ?: current
        DbKeyStore.switchLevel(file, source, target)
        // The setting is saved only after switchLevel returns normally, so a failed switch leaves
        // it unchanged.
        repo.setDbEncryptionLevel(target.id)
        Log.i(TAG, "数据库加密等级已切换为「${target.label}」")
        // Both branches yield the source. For example, a file wrapped as NORMAL with the setting
        // at STRICT returns NORMAL.
        if (source != current) source else current
    }.onFailure { Log.e(TAG, "切换数据库加密等级失败：${it.message}", it) }

    /**
     * 密钥文件中实际包裹对应的等级；识别不出返回 null。
     */
    fun wrappedLevel(): DbEncryptionLevel? {
        val file = keyFile()
        if (!file.isFile || !DbKeyStore.isWrapped(file)) return null
        val raw = runCatching { file.readBytes().toString(Charsets.UTF_8) }.getOrNull() ?: return null
        return when {
            // The NORMAL marker is checked first, so it wins if both markers appear.
            raw.contains(":mk:v1:") -> DbEncryptionLevel.NORMAL
            raw.contains(":dpapi:v1:") -> DbEncryptionLevel.STRICT
            else -> null
        }
    }

    /** 密钥文件位置。 */
    fun keyFile(): java.io.File = DbKeyStore.keyFile(
        AppContext.dbDir,
        AppContext.dataDir,
    )
}
