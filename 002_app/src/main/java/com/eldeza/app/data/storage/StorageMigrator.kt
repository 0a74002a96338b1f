/*
 * Copies the database files and the CEF cache tree from an old storage root to a user-chosen new
 * one, and deletes the old copies on a later startup. The database path checks the target,
 * checkpoints the WAL, copies a fixed list of files and then requires the main database file to
 * exist at the target. The cache path walks the whole tree and skips self-healing top-level
 * directories. Each copy returns a Report. The old locations are saved in miscPrefs under two
 * keys, and cleanupMigratedFrom reads, acts on and removes those keys.
 */
package com.eldeza.app.data.storage

import com.eldeza.app.AppContext
import com.eldeza.app.util.Log
import java.io.File
import java.sql.DriverManager

/**
 * 存储目录迁移器 —— 把"数据库"与"CEF 缓存"两个子树从旧位置拷到用户选定的新位置。
 *
 * 设计要点：
 * 1. **数据库迁移前先 `wal_checkpoint(TRUNCATE)`**：把 WAL 文件回灌到主库，避免拷走空主库 + 半截 WAL。
 * 2. **CEF 缓存拷贝失败的文件直接跳过**，不阻断迁移。
 * 3. **旧数据不在拷贝时删除**：这里只记录旧目录位置，下次启动时由 [cleanupMigratedFrom] 删除。
 */
object StorageMigrator {
    private const val TAG = "YunX-Storage"

    /** 数据库核心文件名（先 wal_checkpoint 再拷）。 */
    private val DB_FILES = listOf("yunx.db", "yunx.db-wal", "yunx.db-shm")

    /** 凭据密钥文件名，随数据库文件一起拷贝。 */
    private const val KEY_FILE = "credential.key"

    /**
     * 缓存自愈目录 —— 拷贝缓存时这些顶级目录整体跳过，计入 selfHealingEntries。
     */
    private val SELF_HEALING_NAMES = setOf(
        "jcef-bundle",
    )

    /** 迁移报告：拷贝成功 / 跳过 / 体积统计。 */
    data class Report(
        val copiedFiles: Int,
        val copiedBytes: Long,
        /** 因错误跳过的文件名或相对路径。 */
        val skipped: List<String>,
        /** 因落在自愈目录下而整体跳过的条目数量。 */
        val selfHealingEntries: Int = 0,
    ) {
        val skippedCount: Int get() = skipped.size
    }

    // 数据库
    /**
     * 校验“数据库目标目录”是否可用：可写，且不是已有数据库的目录。
     *
     * 不能只“可写”——把数据库迁到一个**已经有 yunx.db 的目录**会覆盖那份旧库，却不给任何提示，
     * 等于静默丢弃。所以目标目录里若已存在 `yunx.db` 就拒绝，逼用户选空目录/显式处理。
     *
     * @return 不可用时给用户的错误描述；可用时 null。
     */
    fun checkDatabaseTarget(target: File): String? {
        // The existing-database check runs before checkWritable, so a folder that already holds
        // yunx.db is rejected without ever being created or probed.
        if (File(target, "yunx.db").isFile) {
            return "目标目录已存在数据库文件（yunx.db），请换一个空目录，或先在资源管理器里把它移走"
        }
        return checkWritable(target)
    }

    /**
     * 把数据库目录从 [source] 拷到 [target]（核心，**不含 CEF 缓存**）。
     * 迁移前先 `wal_checkpoint(TRUNCATE)`。
     */
    fun migrateDatabase(source: File, target: File): Report {
        // The checkpoint must come before the copy, so that yunx.db already holds the committed
        // pages when it is copied.
        checkpointWal(source)
        val report = copyDatabaseFiles(source, target)
        // 拷贝后确认主库已出现在新位置
        require(File(target, "yunx.db").isFile) { "拷贝后未在目标目录找到 yunx.db" }
        return report
    }

    /**
     * 把 CEF 缓存目录从 [source] 拷到 [target]。
     * 单个文件拷贝失败直接跳过，不阻断迁移。
     */
    fun migrateCache(source: File, target: File): Report = copyTree(source, target, SELF_HEALING_NAMES)

    /** 记录迁移前的旧数据库位置（值为绝对路径）。 */
    fun rememberCleanupForDatabase(oldDir: File) {
        AppContext.miscPrefs.put("storage_db_migrated_from", oldDir.absolutePath)
    }

    /** 记录需要清理的旧缓存位置（值为绝对路径）；不在此删除。 */
    fun rememberCleanupForCache(oldDir: File) {
        AppContext.miscPrefs.put("storage_cache_migrated_from", oldDir.absolutePath)
    }

    /**
     * 启动时删除上次搬走的旧目录里的文件并忘掉记录：数据库目录删数据库与密钥文件，缓存目录删已拷到
     * [cacheDir] 的文件和自愈目录，再删空目录。旧目录就是正在使用的目录（搬迁后又改回）时什么都不删。
     */
    fun cleanupMigratedFrom(dbDir: File = AppContext.dbDir, cacheDir: File = AppContext.cacheDir) {
        for ((key, current) in listOf("storage_db_migrated_from" to dbDir, "storage_cache_migrated_from" to cacheDir)) {
            // A missing or blank preference value means there is nothing to clean up for this key,
            // so the loop moves on to the next key.
            val old = AppContext.miscPrefs.get(key, "").ifBlank { null }?.let(::File) ?: continue
            // Canonical paths make a symlinked or relative spelling of the current directory count
            // as the same directory. In that case nothing is deleted, but the record is still
            // cleared below.
            if (old.canonicalPath != current.canonicalPath) {
                // 自下而上删：目录放在它的文件之后，删空了才删得掉。
                val moved = if (key == "storage_db_migrated_from") (DB_FILES + KEY_FILE).map { File(old, it) } + old
                    else old.walkBottomUp().filter { f ->
                        val relative = f.relativeTo(old).path
                        // The old root itself has relative path "", and its counterpart is current
                        // itself, which exists. So the root is deleted last, and only if
                        // everything inside it was removed first.
                        File(current, relative).exists() || SELF_HEALING_NAMES.any { relative == it || relative.startsWith(it + File.separator) }
                    }.toList()
                // A directory that is still non-empty fails to delete without any log entry,
                // because only failed file deletes are reported.
                moved.forEach { if (!it.delete() && it.isFile) Log.w(TAG, "旧文件删除失败：${it.absolutePath}") }
            }
            AppContext.miscPrefs.remove(key)
        }
    }

    /**
     * 校验一个目录是否可作为新存储根——不存在时先创建，且必须可写（实际写一个标记文件再删）。
     *
     * @return 不可写时的用户可读错误；可写时返回 null。
     */
    fun checkWritable(target: File): String? {
        // mkdirs also creates any missing parent directories. A path that exists as a plain file
        // passes this step and is then caught by the isDirectory check.
        if (!target.exists() && !target.mkdirs()) return "无法创建目录：${target.absolutePath}"
        if (!target.isDirectory) return "目标不是目录：${target.absolutePath}"
        val probe = File(target, ".yunx-write-test")
        return try {
            // The probe's delete result is ignored. Only an exception thrown while writing makes
            // the directory count as unwritable.
            probe.writeText("ok"); probe.delete(); null
        } catch (e: Throwable) {
            "该目录不可写（${e.javaClass.simpleName}）：${target.absolutePath}"
        }
    }

    /**
     * 执行 SQLite WAL checkpoint，把 WAL 回灌到主库。
     * 失败只记日志，不阻断迁移。
     */
    private fun checkpointWal(dbDir: File) {
        val dbFile = File(dbDir, "yunx.db")
        if (!dbFile.isFile) return
        try {
            // Loading the class registers the SQLite driver with DriverManager. If the driver is
            // absent, the error is logged and the files are copied without a checkpoint.
            Class.forName("org.sqlite.JDBC")
            DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}").use { conn ->
                conn.createStatement().use { it.execute("PRAGMA wal_checkpoint(TRUNCATE)") }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "WAL checkpoint 失败（继续按文件拷贝）：${e.message}")
        }
    }

    /**
     * 把数据库核心文件 + 密钥文件拷到新位置。
     * - 拷贝顺序：主库 → wal → shm → 密钥。
     * - 单个文件拷贝失败则记入 skipped 并继续。
     */
    private fun copyDatabaseFiles(source: File, target: File): Report {
        target.mkdirs()
        var files = 0
        var bytes = 0L
        val skipped = ArrayList<String>()
        // A source file that does not exist is left out without being listed in skipped. For
        // example, a database with no WAL yields copiedFiles = 3.
        for (name in DB_FILES + KEY_FILE) {
            val src = File(source, name)
            if (!src.isFile) continue
            val dst = File(target, name)
            try {
                src.copyTo(dst, overwrite = true)
                files++
                bytes += dst.length()
            } catch (e: Throwable) {
                skipped += name
                Log.w(TAG, "拷贝失败（跳过）：$name ${e.message}")
            }
        }
        return Report(copiedFiles = files, copiedBytes = bytes, skipped = skipped, selfHealingEntries = 0)
    }

    /**
     * 递归拷贝目录。
     * - 子目录在目标处创建，文件逐个拷贝，失败的记入 skipped。
     * - [skipTopLevel] 列出来的"同名顶级子目录"整体跳过，写入 selfHealingEntries 计数。
     */
    private fun copyTree(source: File, target: File, skipTopLevel: Set<String> = emptySet()): Report {
        target.mkdirs()
        var files = 0
        var bytes = 0L
        var selfHealing = 0
        val skipped = ArrayList<String>()
        val sourcePath = source.absolutePath
        for (src in source.walkTopDown()) {
            // 相对路径（"Cache/data_2"）——判断是否落在自愈目录下、是否需要跳过
            // walkTopDown 第一层就是 source 自己，relative 为空，跳过即可。
            val relative = src.absolutePath.removePrefix(sourcePath).trimStart(File.separatorChar)
            if (relative.isEmpty()) continue
            // The separator suffix means "jcef-bundle/x" matches, but a sibling named
            // "jcef-bundle2" does not.
            val isSelfHealing = skipTopLevel.any { relative == it || relative.startsWith(it + File.separator) }
            // walkTopDown still descends into a skipped directory, so every entry under it is
            // counted. For example, jcef-bundle holding 3 files adds 4.
            if (isSelfHealing) { selfHealing++; continue }
            val dst = File(target, relative)
            if (src.isDirectory) {
                runCatching { dst.mkdirs() }
                continue
            }
            try {
                // The parent is created again here, since the earlier directory mkdirs result is
                // never checked.
                dst.parentFile?.mkdirs()
                src.copyTo(dst, overwrite = true)
                files++
                bytes += dst.length()
            } catch (e: Throwable) {
                skipped += relative
            }
        }
        return Report(copiedFiles = files, copiedBytes = bytes, skipped = skipped, selfHealingEntries = selfHealing)
    }
}
