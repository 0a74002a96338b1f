/*
 * Reports and changes the database encryption level, where the level saved in settings can differ
 * from how the key file on disk is actually wrapped. The read methods inspect the key file, while
 * switchTo rewraps the key through DbKeyStore and saves the new level to settings only afterwards.
 */
package com.eldeza.app.data.security

import com.eldeza.app.AppContext
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.Log
import java.io.File

/**
 * 数据库加密档次的**查询 / 切换**入口。
 *
 * 切换是 [DbKeyStore.switchLevel] 的薄封装：以旧档取出旧密钥、按新档重新封装，随后更新偏好。
 */
object DbEncryptionManager {

    private const val TAG = "YunX-Storage"

    /** 偏好里记录的档次。 */
    fun currentLevel(): DbEncryptionLevel =
        DbEncryptionLevel.fromId(SettingsRepository().dbEncryptionLevel)

    /**
     * 密钥文件**实际**封装档次。
     * 磁盘无密钥文件时取偏好里的档次；密钥文件存在但识别不出封装档次时为 [DbEncryptionLevel.LOOSE]。
     */
    fun effectiveLevel(): DbEncryptionLevel {
        val file = keyFile()
        // With no key file yet, nothing is wrapped, so the saved preference decides.
        if (!file.isFile) return currentLevel()
        return wrappedLevel() ?: DbEncryptionLevel.LOOSE
    }

    fun keyFile(): File = DbKeyStore.keyFile(AppContext.dbDir, AppContext.dataDir)

    /**
     * 按封装格式标记识别密钥文件的封装档次：含 ":mk:v1:" = NORMAL、含 ":dpapi:v1:" = STRICT；
     * 文件不存在、未封装、读取失败或无法识别时返回 null。
     */
    fun wrappedLevel(): DbEncryptionLevel? {
        val file = keyFile()
        if (!file.isFile || !DbKeyStore.isWrapped(file)) return null
        val text = runCatching { String(file.readBytes(), Charsets.UTF_8) }.getOrNull() ?: return null
        // The NORMAL marker is checked first, so text containing both markers reports NORMAL.
        return when {
            ":mk:v1:" in text -> DbEncryptionLevel.NORMAL
            ":dpapi:v1:" in text -> DbEncryptionLevel.STRICT
            else -> null
        }
    }

    /**
     * 切换到 [target] 档；成功返回**原档次**，失败时记录日志并返回失败结果。
     */
    fun switchTo(target: DbEncryptionLevel): Result<DbEncryptionLevel> = runCatching {
        // An unsupported target fails the Result before the key file is touched.
        require(target.isSupported) { "「${target.label}」档在本机暂未支持" }
        val settings = SettingsRepository()
        val previous = DbEncryptionLevel.fromId(settings.dbEncryptionLevel)
        val file = keyFile()
        // 源档次以密钥文件实际封装方式为准，识别不出时回落到偏好记录的档次。
        val source = wrappedLevel() ?: previous
        // If the rewrap throws, the settings line is skipped and the preference keeps its old
        // level.
        DbKeyStore.switchLevel(file, source, target)
        settings.dbEncryptionLevel = target.id
        Log.i(TAG, "数据库加密等级已切换为「${target.label}」")
        source
    }.onFailure { Log.e(TAG, "切换数据库加密等级失败：${it.message}", it) }
}
