/*
 * Gives typed getters and setters over the shared PrefsStore.settings Preferences node. Every read
 * goes to the node with a default and caches nothing, so a value written through one instance is
 * seen by all others. Every write goes through a put helper that flushes at once, and a null
 * string removes the key so the default returns. Many properties also have plain get functions
 * marked @JvmName so that the function and the property getter get different JVM names.
 */
package com.eldeza.app.data.prefs

import java.io.File
import java.util.prefs.Preferences

/**
 * The program's settings. Every instance reads and writes the same persistent store
 * ([PrefsStore.settings]), so `SettingsRepository()` may be built wherever a value is needed.
 */
class SettingsRepository {
    /**
     * The instance holds no other state; all values live in this shared node.
     */
    private val node: Preferences = PrefsStore.settings

    private fun str(key: String, def: String) = node.get(key, def)
    /**
     * Removing the key instead of storing a value lets the next read fall back to the caller's
     * default.
     */
    private fun putStr(key: String, value: String?) {
        if (value == null) node.remove(key) else node.put(key, value)
        // Flushing after each write makes every setter a synchronous write to the backing store; a
        // failed flush surfaces in the setter's caller.
        node.flush()
    }
    private fun bool(key: String, def: Boolean) = node.getBoolean(key, def)
    private fun putBool(key: String, value: Boolean) { node.putBoolean(key, value); node.flush() }
    private fun int(key: String, def: Int) = node.getInt(key, def)
    private fun putInt(key: String, value: Int) { node.putInt(key, value); node.flush() }
    private fun long(key: String, def: Long) = node.getLong(key, def)
    private fun putLong(key: String, value: Long) { node.putLong(key, value); node.flush() }

    // ---- Downloads ----
    /** Folder new downloads are saved to. */
    val downloadDirUri: String
        get() = str("download_dir", File(System.getProperty("user.home"), "Downloads").absolutePath)

    /**
     * The property above is read-only, so writes go through this function.
     */
    fun setDownloadDirUri(value: String) = putStr("download_dir", value)

    fun getDownloadDir(): String = downloadDirUri

    /** Connections per task for a source (`key` is a platform key or a host). */
    fun downloadThreadsFor(key: String): Int = int("download_threads_$key", int("download_threads", 8))

    /**
     * Only the per-key entry is written. downloadThreadsFor falls back to the shared
     * "download_threads" entry and then to 8, so with neither stored a host reads 8.
     */
    fun setDownloadThreads(key: String, value: Int) = putInt("download_threads_$key", value)

    /**
     * Same lookup as downloadThreadsFor, with the host used as the key.
     */
    fun getDownloadThreads(host: String): Int = downloadThreadsFor(host)

    /**
     * Defaults to 3 when nothing is stored.
     */
    var maxConcurrentDownloads: Int
        get() = int("max_concurrent_downloads", 3)
        set(value) = putInt("max_concurrent_downloads", value)

    /**
     * Without the JvmName, this function and the property getter would both compile to
     * getMaxConcurrentDownloads() and clash; the same applies to the other read* functions below.
     */
    @JvmName("readMaxConcurrentDownloads")
    fun getMaxConcurrentDownloads(): Int = maxConcurrentDownloads

    /** Bytes per second over all tasks; 0 = no limit. */
    var downloadSpeedLimit: Long
        get() = long("download_speed_limit", 0L)
        set(value) = putLong("download_speed_limit", value)

    @JvmName("readDownloadSpeedLimit")
    fun getDownloadSpeedLimit(): Long = downloadSpeedLimit

    /**
     * Defaults to 3 when nothing is stored.
     */
    var downloadRetryCount: Int
        get() = int("download_retry_count", 3)
        set(value) = putInt("download_retry_count", value)

    @JvmName("readDownloadRetryCount")
    fun getDownloadRetryCount(): Int = downloadRetryCount

    var keepAwakeWhileDownloading: Boolean
        get() = bool("keep_awake_while_downloading", false)
        set(value) = putBool("keep_awake_while_downloading", value)

    @JvmName("readKeepAwakeWhileDownloading")
    fun getKeepAwakeWhileDownloading(): Boolean = keepAwakeWhileDownloading

    var notificationShowSpeed: Boolean
        get() = bool("notification_show_speed", true)
        set(value) = putBool("notification_show_speed", value)

    @JvmName("readNotificationShowSpeed")
    fun getNotificationShowSpeed(): Boolean = notificationShowSpeed

    var directWriteSingleThread: Boolean
        get() = bool("direct_write_single_thread", false)
        set(value) = putBool("direct_write_single_thread", value)

    /**
     * Single-thread and multi-thread direct writing are stored and read independently.
     */
    @JvmName("readDirectWriteSingleThread")
    fun getDirectWriteSingleThread(): Boolean = directWriteSingleThread

    var directWriteMultiThread: Boolean
        get() = bool("direct_write_multi_thread", false)
        set(value) = putBool("direct_write_multi_thread", value)

    @JvmName("readDirectWriteMultiThread")
    fun getDirectWriteMultiThread(): Boolean = directWriteMultiThread

    var quarkNoSaveDownload: Boolean
        get() = bool("quark_no_save_download", false)
        set(value) = putBool("quark_no_save_download", value)

    @JvmName("readQuarkNoSaveDownload")
    fun getQuarkNoSaveDownload(): Boolean = quarkNoSaveDownload

    // ---- Experimental download features ----
    /** Take download links from several accounts of one drive in turn. */
    var multiAccountDownload: Boolean
        get() = bool("multi_account_download", false)
        set(value) = putBool("multi_account_download", value)

    /** Fetch one file's chunks through several accounts at once (needs [multiAccountDownload]). */
    var multiSourceDownload: Boolean
        get() = bool("multi_source_download", false)
        set(value) = putBool("multi_source_download", value)

    var http2Enabled: Boolean
        get() = bool("http2_enabled", false)
        set(value) = putBool("http2_enabled", value)

    /** Idle workers take over the slowest chunks. */
    var preemptEnabled: Boolean
        get() = bool("preempt_enabled", false)
        set(value) = putBool("preempt_enabled", value)

    /** `"builtin"` or `"gopeed"` (the external engine). */
    var downloadEngine: String
        get() = str("download_engine", "builtin")
        set(value) = putStr("download_engine", value)

    /**
     * Any value other than "gopeed", including "builtin" or an unknown string, means the built-in
     * engine.
     */
    fun isGopeedEngineEnabled(): Boolean = downloadEngine == "gopeed"

    /** BitTorrent trackers the user listed, one per line. */
    fun resolvedBtTrackers(): List<String> =
        str("bt_trackers", "").lines().map { it.trim() }.filter { it.isNotEmpty() }

    // ---- Storage (take effect after a restart; null = default folder) ----
    fun getCacheDir(): File? = node.get("cache_dir", null)?.let(::File)

    /**
     * Passing null removes the entry, so getCacheDir returns null again.
     */
    fun setCacheDir(dir: File?) = putStr("cache_dir", dir?.absolutePath)

    /**
     * Null when no folder has been stored.
     */
    fun getDbDir(): File? = node.get("db_dir", null)?.let(::File)

    fun setDbDir(dir: File?) = putStr("db_dir", dir?.absolutePath)

    /**
     * Null when unset; assigning null removes the key.
     */
    var dbEncryptionLevel: String?
        get() = node.get("db_encryption_level", null)
        set(value) = putStr("db_encryption_level", value)

    // ---- Window and behaviour ----
    /** `"tray"`, `"exit"` or `"ask"`. */
    fun getCloseBehavior(): String = str("close_behavior", "ask")

    fun setCloseBehavior(value: String) = putStr("close_behavior", value)

    /** `"last"`, `"custom"`, or anything else to let the system place the window. */
    var startupPosition: String
        get() = str("startup_position", "last")
        set(value) = putStr("startup_position", value)

    /** Fade the main window in at start. */
    var splashFadeIn: Boolean
        get() = bool("splash_fade_in", true)
        set(value) = putBool("splash_fade_in", value)

    fun getWindowLastPosition(): Pair<Int, Int>? = position("window_last_position")

    /**
     * Stored as "x,y" text and read back by position().
     */
    fun setWindowLastPosition(x: Int, y: Int) = putStr("window_last_position", "$x,$y")

    fun getWindowCustomPosition(): Pair<Int, Int>? = position("window_custom_position")

    fun setWindowCustomPosition(x: Int, y: Int) = putStr("window_custom_position", "$x,$y")

    /**
     * Returns null when the key is missing or either part is not an integer. Spaces are trimmed
     * and extra parts are ignored: "10, 20" gives (10, 20), "1,2,3" gives (1, 2), and "10,abc"
     * gives null.
     */
    private fun position(key: String): Pair<Int, Int>? {
        val parts = node.get(key, null)?.split(',') ?: return null
        val x = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
        val y = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
        return x to y
    }

    /** Theme: 0 follow the system, 1 light, 2 dark. */
    var themeDarkMode: Int
        get() = int("theme_dark_mode", 0)
        set(value) = putInt("theme_dark_mode", value)

    /** Theme colour: 2 = the custom [themeSeedColor], anything else the default blue. */
    var themeColorMode: Int
        get() = int("theme_color_mode", 0)
        set(value) = putInt("theme_color_mode", value)

    /**
     * The default literal is beyond Int range, so the colour is stored as a Long.
     */
    var themeSeedColor: Long
        get() = long("theme_seed_color", 0xFF415F91)
        set(value) = putLong("theme_seed_color", value)

    var homeShortcutEnabled: Boolean
        get() = bool("home_shortcut_enabled", true)
        set(value) = putBool("home_shortcut_enabled", value)

    var clipboardLinkDetection: Boolean
        get() = bool("clipboard_link_detection", true)
        set(value) = putBool("clipboard_link_detection", value)

    var acceptPrereleaseUpdate: Boolean
        get() = bool("accept_prerelease_update", false)
        set(value) = putBool("accept_prerelease_update", value)

    /** `"auto"`, `"javafx"` or `"ffplay"`. */
    var previewEngine: String
        get() = str("preview_engine", "auto")
        set(value) = putStr("preview_engine", value)

    /**
     * Read-only; it changes only through setReduceMotion.
     */
    val reduceMotion: Boolean
        get() = bool("reduce_motion", false)

    fun setReduceMotion(value: Boolean) = putBool("reduce_motion", value)

    var ffmpegEngineAsked: Boolean
        get() = bool("ffmpeg_engine_asked", false)
        set(value) = putBool("ffmpeg_engine_asked", value)

    /**
     * Renamed so it does not clash with the property's own setFfmpegEngineAsked setter on the JVM.
     */
    @JvmName("writeFfmpegEngineAsked")
    fun setFfmpegEngineAsked(value: Boolean) { ffmpegEngineAsked = value }

    /**
     * Null when unset; assigning null removes the key.
     */
    var githubMirrorFastest: String?
        get() = node.get("github_mirror_fastest", null)
        set(value) = putStr("github_mirror_fastest", value)

    /**
     * Reads 0 when nothing has been stored.
     */
    var githubMirrorProbedAt: Long
        get() = long("github_mirror_probed_at", 0L)
        set(value) = putLong("github_mirror_probed_at", value)
}
