package com.eldeza.app

import com.eldeza.app.data.prefs.PrefsStore
import com.eldeza.app.data.prefs.SettingsRepository
import java.io.File
import java.util.prefs.Preferences

/**
 * Where the program keeps its files. [dataDir] is `YUNX_DESKTOP_DATA_DIR` when set (a separate
 * profile), else `~/.yunx`. The cache and database folders can be moved in the settings
 * ([SettingsRepository.setCacheDir] / [SettingsRepository.setDbDir]); a move takes effect on the
 * next start.
 */
object AppContext {
    val dataDir: File = (System.getenv("YUNX_DESKTOP_DATA_DIR")?.takeIf { it.isNotBlank() }?.let(::File)
        ?: File(System.getProperty("user.home"), ".yunx")).absoluteFile.also { it.mkdirs() }

    /** Logs. */
    val filesDir: File = File(dataDir, "files")

    val defaultCacheDir: File = File(dataDir, "cache")
    val defaultDbDir: File = File(dataDir, "db")

    /** The cache in use: holds `jcef-bundle`, downloaded tools and the download temp folders. */
    val cacheDir: File = (SettingsRepository().getCacheDir() ?: defaultCacheDir).also { it.mkdirs() }

    /** The database folder in use: `yunx.db` and `credential.key`. */
    val dbDir: File = (SettingsRepository().getDbDir() ?: defaultDbDir).also { it.mkdirs() }

    val downloadTmpDir: File = File(cacheDir, "download-tmp")
    val mergeDir: File = File(cacheDir, "merge")

    /** The folder the program is installed in (the one holding its jar or classes). */
    val appRootDir: File = runCatching {
        File(AppContext::class.java.protectionDomain.codeSource.location.toURI()).absoluteFile.parentFile
    }.getOrNull() ?: File(System.getProperty("user.dir")).absoluteFile

    /** Small flags that are not user settings (onboarding shown, ignored version, old storage paths). */
    val miscPrefs: MiscPrefs = MiscPrefs(PrefsStore.misc)

    class MiscPrefs internal constructor(private val node: Preferences) {
        fun put(key: String, value: String) { node.put(key, value); node.flush() }
        fun putBoolean(key: String, value: Boolean) { node.putBoolean(key, value); node.flush() }
        fun remove(key: String) { node.remove(key); node.flush() }
        fun getBoolean(key: String, def: Boolean): Boolean = node.getBoolean(key, def)
        @Suppress("UNCHECKED_CAST")
        fun <T> get(key: String, def: T): T = (node.get(key, null) as T?) ?: def
    }
}
