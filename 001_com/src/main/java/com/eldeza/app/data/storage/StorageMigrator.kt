/*
 * Copies a SQLite database with its credential key file, and separately a cache tree, from an old
 * directory to a new one, returning a Report of copied files, bytes and skipped entries. The check
 * methods only validate a target and return an error string or null. migrateDatabase checkpoints
 * the WAL, then does a flat copy of a fixed list of file names and requires yunx.db at the target
 * afterwards. migrateCache walks the tree recursively and skips the jcef-bundle subtree. Both
 * copies overwrite same-named files and record per-file failures instead of throwing; the remember
 * methods store the old directory path in miscPrefs.
 */
package com.eldeza.app.data.storage

import com.eldeza.app.AppContext
import com.eldeza.app.util.Log
import java.io.File
import java.sql.DriverManager

/**
 * 把旧目录里的数据拷贝到新位置的纯工具，只做校验/拷贝，**不切换任何运行中路径**。
 *
 * 两类资产：
 * - 数据库 + 凭据密钥（[migrateDatabase]，平铺拷贝）
 * - 缓存树（[migrateCache]，递归拷贝；自痊愈子目录不拷）
 *
 * 拷贝时覆盖目标中的同名文件。
 */
object StorageMigrator {

    private const val TAG = "YunX-Storage"

    /** SQLite 数据文件（含 WAL/SHM 旁路）。 */
    private val DB_FILES = listOf(
        "yunx.db",
        "yunx.db-wal",
        "yunx.db-shm",
    )
    private const val KEY_FILE = "credential.key"

    /** 可再生的自痊愈子目录：迁移缓存时不拷，其余 cache 原样拷贝。 */
    private val SELF_HEALING_NAMES = setOf("jcef-bundle")

    /** 拷贝报告：成功数、总字节、拷贝失败而跳过的条目、跳过的自痊愈条目数。 */
    data class Report(
        val copiedFiles: Int,
        val copiedBytes: Long,
        val skipped: List<String>,
        /** 跳过的自痊愈条目数。 */
        val selfHealingEntries: Int = 0,
    ) {
        val skippedCount: Int get() = skipped.size
    }

    /** 目标目录可写的校验：目录不存在则创建，能写一个临时文件才放行；返回错误信息，可用时为 null。 */
    fun checkWritable(target: File): String? {
        if (!target.exists() && !target.mkdirs()) return "无法创建目录：${target.absolutePath}"
        if (!target.isDirectory) return "目标不是目录：${target.absolutePath}"
        // An exception from writeText is caught and turned into the message; a successful write
        // removes the probe and returns null.
        val probe = File(target, ".yunx-write-test")
        return try {
            probe.writeText("ok"); probe.delete(); null
        } catch (t: Throwable) {
            "该目录不可写（${t.javaClass.simpleName}）：${target.absolutePath}"
        }
    }

    /** 数据库目标不能已有 yunx.db，否则拒绝；再做可写校验。返回错误信息，可用时为 null。 */
    fun checkDatabaseTarget(target: File): String? {
        // Only an existing regular file named yunx.db rejects the target; leftover wal, shm or key
        // files alone do not.
        if (File(target, "yunx.db").isFile) {
            return "目标目录已存在数据库文件（yunx.db），请换一个空目录，或先在资源管理器里把它移走"
        }
        return checkWritable(target)
    }

    /**
     * 拷数据库 + 凭据密钥 [source] → [target]。
     * 拷前 TRUNCATE checkpoint 让 WAL 落回主 db，再一并拷 wal/shm/key。
     */
    fun migrateDatabase(source: File, target: File): Report {
        // Checkpointing first folds WAL pages into yunx.db, so the copied main file carries the
        // committed data.
        checkpointWal(source)
        val report = copyFiles(source, target)
        // 校验 yunx.db 真到位（缺则抛）。
        if (!File(target, "yunx.db").isFile) {
            throw IllegalArgumentException("拷贝后未在目标目录找到 yunx.db")
        }
        return report
    }

    /**
     * 拷缓存树 [source] → [target]。
     * 自痊愈子目录（[SELF_HEALING_NAMES]）跳过不拷；单个文件拷贝失败记入跳过列表，不抛。
     */
    fun migrateCache(source: File, target: File): Report {
        return copyTree(source, target, skipNames = SELF_HEALING_NAMES)
    }

    // ——— 内部拷贝原语 ———

    /** TRUNCATE 落盘 WAL（让拷出去的 db 自洽）。库缺则跳过；任何异常只 warn 不抛（不致命）。 */
    private fun checkpointWal(dir: File) {
        val db = File(dir, "yunx.db")
        if (!db.isFile) return
        try {
            // Loading the driver class registers the sqlite JDBC driver; if it is missing, the
            // exception is caught and logged like any other failure.
            Class.forName("org.sqlite.JDBC")
            DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { c ->
                c.createStatement().use { s -> s.execute("PRAGMA wal_checkpoint(TRUNCATE)") }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "WAL checkpoint 失败（继续按文件拷贝）：${t.message}")
        }
    }

    /** 数据库迁移专用平铺拷贝（只这四个文件，无递归）；单文件失败跳过不抛。 */
    private fun copyFiles(source: File, target: File): Report {
        target.mkdirs()
        var files = 0
        var bytes = 0L
        val skipped = mutableListOf<String>()
        // Four names in total (three database files plus the key file); a name missing in the
        // source is skipped silently and is not added to skipped.
        for (fileName in DB_FILES + KEY_FILE) {
            val from = File(source, fileName)
            if (!from.isFile) continue
            val to = File(target, fileName)
            try {
                from.copyTo(to, overwrite = true)
                files++
                bytes += to.length()
            } catch (t: Throwable) {
                skipped += fileName
                Log.w(TAG, "拷贝失败（跳过）：$fileName ${t.message}")
            }
        }
        return Report(files, bytes, skipped)
    }

    /** 缓存树递归拷贝；跳过自痊愈子目录整棵（计数），拷贝失败的文件按相对路径记入跳过列表。 */
    private fun copyTree(source: File, target: File, skipNames: Set<String> = emptySet()): Report {
        target.mkdirs()
        var files = 0
        var bytes = 0L
        var selfHealing = 0
        val skipped = mutableListOf<String>()
        val root = source.absolutePath
        source.walkTopDown().forEach { node ->
            val rel = node.absolutePath.removePrefix(root).trimStart(File.separatorChar)
            if (rel.isEmpty()) return@forEach // 源根自身
            // walkTopDown still descends into a skipped directory, so each node at or under it is
            // counted: a jcef-bundle directory holding two files adds 3 to selfHealing.
            if (skipNames.any { rel == it || rel.startsWith(it + File.separator) }) {
                selfHealing += 1
                return@forEach
            }
            val dest = File(target, rel)
            if (node.isDirectory) {
                // Directories are created even when empty; a failure here shows up later when a
                // file inside it fails to copy.
                try { dest.mkdirs() } catch (_: Throwable) {}
                return@forEach
            }
            // Unlike copyFiles, a failed file here is recorded by its relative path without a log
            // line.
            try {
                dest.parentFile?.mkdirs()
                node.copyTo(dest, overwrite = true)
                files++
                bytes += dest.length()
            } catch (t: Throwable) {
                skipped += rel
            }
        }
        return Report(files, bytes, skipped, selfHealing)
    }

    /** 记下数据库的迁移来源目录。 */
    fun rememberCleanupForDatabase(oldDir: File) {
        // Only the absolute old path is stored; nothing in this method deletes the old directory.
        AppContext.miscPrefs.put("storage_db_migrated_from", oldDir.absolutePath)
    }

    /** 记下缓存的迁移来源目录。 */
    fun rememberCleanupForCache(oldDir: File) {
        AppContext.miscPrefs.put("storage_cache_migrated_from", oldDir.absolutePath)
    }
}
