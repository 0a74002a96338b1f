/*
 * Measures and cleans the download cache, and decides whether a download, merge or direct write
 * fits on disk. Chunk directories named by numeric task id are found under the temp root and its
 * legacy download_tmp subfolder. Usage figures, the orphan search and chunk cleanup all start from
 * that listing. Cleanups measure each entry with sizeOf before removing it, because a deleted path
 * can no longer be measured. The space checks share requiredSpaceFor and saturatingAdd; their
 * evaluate* forms take free space as nullable values, where null means unknown and skips that
 * check.
 */
package com.eldeza.app.data.download

import com.eldeza.app.AppContext
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.DownloadTaskDao
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.util.Log
import java.io.File
import java.nio.file.Files

/**
 * Holds no state besides the cached usage snapshot; every other result is recomputed from disk or
 * the DAO on each call.
 */
object DownloadCacheMaintenance {

    private const val TAG = "YunX-DL"

    /**
     * Binary megabyte (1,048,576 bytes); the other sizes here are multiples of it, so 512L * MB is
     * 512 MiB.
     */
    const val MB: Long = 1024L * 1024L

    /**
     * 可用磁盘空间的地板（512 MB）。
     */
    const val MIN_FREE_BYTES: Long = 512L * MB

    /**
     * 启动时的“应急清理”地板（2 GiB），只给 [cleanAfterStartup] 用：
     * 缓存盘可用空间低于它时额外清理失败任务的分片。
     */
    private const val STARTUP_EMERGENCY_FREE_BYTES: Long = 2L * 1024L * MB

    /**
     * 将本次下载计划所需空间按比例换算成安全余量：
     * - 最小 256 MiB；
     * - 超大任务按约 2% 总大小留余量（1 TiB → 约 20 GiB）。
     */
    fun safetyMargin(totalBytes: Long): Long =
        maxOf(256L * MB, totalBytes.coerceAtLeast(0L) / 50L)

    /** 所有分片任务目录（缓存根目录下与旧版 download_tmp 下以 taskId 命名的目录）。 */
    private fun listChunkDirs(): List<ChunkDir> {
        // The root scan takes only directories whose whole name parses as a Long, so 1724 is taken
        // but 1724a is not. The legacy folder itself is skipped there and scanned separately
        // below.
        val root = AppContext.downloadTmpDir
        val legacy = File(root, "download_tmp")
        val result = mutableListOf<ChunkDir>()
        root.listFiles().orEmpty().forEach { d ->
            if (d.isDirectory && d.name != "download_tmp") {
                d.name.toLongOrNull()?.let { result += ChunkDir(d, it) }
            }
        }
        // A task id may appear in both places; each copy becomes its own ChunkDir, so callers
        // filtering by id act on both.
        legacy.listFiles().orEmpty().forEach { d ->
            if (d.isDirectory) d.name.toLongOrNull()?.let { result += ChunkDir(d, it) }
        }
        return result
    }

    /** 缓存目录内分片与合并临时文件的总占用。 */
    fun usage(): Usage {
        // Unlike usageSnapshot, this counts only chunk directories and the merge directory. It
        // leaves loose temp files out and fills none of the breakdown fields, so Usage.total is 0
        // here.
        var chunkTotal = 0L
        var dirCount = 0
        listChunkDirs().forEach { d ->
            chunkTotal += sizeOf(d.dir)
            dirCount++
        }
        val mergeTotal = sizeOf(AppContext.mergeDir)
        return Usage(bytes = chunkTotal + mergeTotal, dirs = dirCount)
    }

    /** 残留文件的最小存放时间：3 天。 */
    private const val ORPHAN_AGE_MS = 3L * 24 * 60 * 60 * 1000

    /** 统计的缓存时间：短时间内重复查看不再重扫缓存目录。 */
    private const val SNAPSHOT_TTL_MS = 2_000L

    @Volatile
    private var snapshot: Pair<Long, Usage>? = null

    /** 整个缓存目录的占用统计（结果缓存 2 秒；[refreshMaintenanceStats] 之后重新统计）。 */
    suspend fun usageSnapshot(): Usage {
        // A snapshot is reused while it is younger than SNAPSHOT_TTL_MS: a scan stamped at
        // t=10,000 serves calls until t=11,999, and a call at t=12,000 rescans.
        snapshot?.let { (at, usage) -> if (System.currentTimeMillis() - at < SNAPSHOT_TTL_MS) return usage }
        val chunkDirs = listChunkDirs()
        val segment = chunkDirs.sumOf { sizeOf(it.dir) }
        // Temp covers the merge directory plus regular files lying directly in the temp root;
        // files inside chunk directories stay in segment.
        val temp = sizeOf(AppContext.mergeDir) + looseTempFiles().sumOf { sizeOf(it) }
        // This is whatever else the cache directory holds. It is clamped at zero in case segment
        // and temp exceed the cacheDir walk, for example when they lie outside it.
        val other = (sizeOf(AppContext.cacheDir) - segment - temp).coerceAtLeast(0L)
        // bytes keeps the meaning it has in usage(): chunks plus the merge directory, without
        // loose temp files.
        val usage = Usage(
            bytes = segment + sizeOf(AppContext.mergeDir),
            dirs = chunkDirs.size,
            tempBytes = temp,
            segmentBytes = segment,
            otherBytes = other,
            orphanTempFiles = orphans().size,
        )
        // The snapshot is stamped when the scan finishes, so the two-second window starts after a
        // slow scan rather than before it.
        snapshot = System.currentTimeMillis() to usage
        return usage
    }

    /** 让下一次 [usageSnapshot] 重新统计（清理之后调用）。 */
    fun refreshMaintenanceStats() {
        // Clearing the pair forces the next usageSnapshot call past its age check.
        snapshot = null
    }

    /** 删除 ≥3 天的残留：合并目录与临时目录里的散落文件、已删除任务的分片目录。返回释放的字节数。 */
    suspend fun cleanupOrphans(): Long {
        var freed = 0L
        // Bytes are added only when deletePath reports success, so a locked file frees nothing in
        // the total.
        orphans().forEach { f ->
            val size = sizeOf(f)
            if (deletePath(f)) freed += size
        }
        if (freed > 0) Log.i(TAG, "清理残留临时文件：释放 ${formatBytes(freed)}")
        return freed
    }

    /** 临时目录里不属于任何任务分片目录的散落文件。 */
    private fun looseTempFiles(): List<File> =
        AppContext.downloadTmpDir.listFiles().orEmpty().filter { it.isFile }

    /** ≥3 天未改动的残留：合并目录、散落临时文件，以及数据库里已没有对应任务的分片目录。 */
    private suspend fun orphans(): List<File> {
        // Entries last modified before this instant, meaning more than three days ago, are
        // candidates.
        val cutoff = System.currentTimeMillis() - ORPHAN_AGE_MS
        // If the task list cannot be read, no candidates are returned, because an empty id set
        // would mark every chunk directory as belonging to no task.
        val taskIds = runCatching { AppDatabase.get().downloadTaskDao().listAll().map { it.id }.toSet() }
            .getOrElse { return emptyList() }
        // Merge-directory entries and loose temp files are candidates whatever their task; chunk
        // directories are candidates only when their id is absent from the database.
        val candidates = AppContext.mergeDir.listFiles().orEmpty().toList() + looseTempFiles() +
            listChunkDirs().filter { it.taskId !in taskIds }.map { it.dir }
        // The lower bound 1 drops entries whose lastModified is 0, which File returns for missing
        // paths or on an I/O error.
        return candidates.filter { it.lastModified() in 1 until cutoff }
    }

    /** 清理不属于 keepTaskIds 中任何任务的分片目录，返回释放的字节数与删除的目录数。 */
    fun cleanChunkDirsExcept(keepTaskIds: Set<Long>): CleanResult {
        var freed = 0L
        var deleted = 0
        // An empty keep set deletes every chunk directory found; a failed deletion adds neither
        // bytes nor a count.
        listChunkDirs().forEach { d ->
            if (d.taskId !in keepTaskIds) {
                val size = sizeOf(d.dir)
                if (deletePath(d.dir)) {
                    freed += size
                    deleted++
                }
            }
        }
        return CleanResult(freed, deleted)
    }

    /** 清理 merge 目录下所有历史残留。 */
    fun cleanMergeLeftovers(): CleanResult {
        var freed = 0L
        var deleted = 0
        // Every entry is removed regardless of age, unlike cleanupOrphans, which waits three days.
        AppContext.mergeDir.listFiles().orEmpty().forEach { f ->
            val size = sizeOf(f)
            if (deletePath(f)) {
                freed += size
                deleted++
            }
        }
        return CleanResult(freed, deleted)
    }

    /**
     * 应用启动后的清理入口：
     * 1. 只保留非完成状态任务的分片目录，已完成任务与孤儿目录的分片一并删除；
     * 2. 清理 merge 目录下的历史残留；
     * 3. 清理已完成任务或临时文件已不存在的任务的直写残留，并清空 DB 字段；
     * 4. 如果缓存目录所在分区可用空间过低，则额外清理失败任务的分片。
     */
    suspend fun cleanAfterStartup(dao: DownloadTaskDao): CleanResult {
        // On a DAO failure only the merge directory is cleaned, since without the task list no
        // chunk directory can be known to be unneeded.
        val all = try {
            dao.listAll()
        } catch (t: Throwable) {
            Log.w(TAG, "缓存清理：读取任务列表失败，只清理合并残留：${t.message}")
            return cleanMergeLeftovers()
        }
        // keep = 非 SUCCEEDED(3) 的任务保留分片，以便继续下载。
        val keepIds = all
            .filter { it.status != 3 }
            .map { it.id }
            .toSet()

        // This pass removes chunks of succeeded tasks and of ids no longer in the database.
        var total = cleanChunkDirsExcept(keepIds)
        total = total + cleanMergeLeftovers()

        // 未完成且临时文件仍在的任务保留直写临时文件，其余的删除。
        var directFreed = 0L
        var directCleaned = 0
        // Direct-write results from this loop go only to the log; total keeps counting chunk and
        // merge deletions.
        all.forEach { t ->
            if (t.directPart.isBlank()) return@forEach
            val part = File(t.directPart)
            // A failed task whose part file was removed by hand is not active, so its plan and
            // done files are still deleted and its DB fields cleared.
            val active = t.status != 3 && part.isFile
            if (active) return@forEach
            // Sizes are summed before deleteDirectPart runs, because files that are already
            // deleted would measure as 0.
            directFreed += sizeOf(part) +
                sizeOf(DownloadSaver.directPlanFile(part)) +
                sizeOf(DownloadSaver.directDoneFile(part))
            DownloadSaver.deleteDirectPart(t.directPart)
            // A failed DB update is ignored and the item still counts as cleaned, so one bad row
            // does not stop the loop.
            try {
                dao.updateDirect(t.id, "", 0)
            } catch (_: Throwable) {
            }
            directCleaned++
        }
        if (directFreed > 0 || directCleaned > 0) {
            Log.i(
                TAG,
                "启动清理直写临时文件：释放 ${formatBytes(directFreed)}，清理 $directCleaned 项",
            )
        }

        // 可用空间告急兜底：只看缓存目录所在分区，低于 STARTUP_EMERGENCY_FREE_BYTES 时
        // 额外清理 FAILED(4) 任务的分片。
        val available = freeSpace(AppContext.cacheDir)
        // Unknown free space skips this step. With 1.5 GiB free, which is below the 2 GiB floor,
        // chunks of FAILED tasks are removed too, while chunks of other unfinished tasks stay.
        if (available != null && available < STARTUP_EMERGENCY_FREE_BYTES) {
            val failedIds = all
                .filter { it.status == 4 }
                .map { it.id }
                .toSet()
            if (failedIds.isNotEmpty()) {
                val extra = cleanChunkDirsFor(failedIds)
                total = total + extra
                Log.w(
                    TAG,
                    "缓存盘可用空间仅 ${formatBytes(available)}，已额外清理失败任务分片：${formatBytes(extra.freedBytes)}",
                )
            }
        }

        if (total.freedBytes > 0) {
            Log.i(TAG, "启动缓存清理完成：释放 ${formatBytes(total.freedBytes)}，删除 ${total.deletedDirs} 个目录")
        }
        return total
    }

    /** 清理指定任务的分片目录。 */
    fun cleanChunkDirsFor(taskIds: Set<Long>): CleanResult {
        var freed = 0L
        var deleted = 0
        // An empty id set matches nothing and returns CleanResult(0, 0).
        listChunkDirs()
            .filter { it.taskId in taskIds }
            .forEach { d ->
                val size = sizeOf(d.dir)
                if (deletePath(d.dir)) {
                    freed += size
                    deleted++
                }
            }
        return CleanResult(freed, deleted)
    }

    /**
     * 直写模式下清理任务残留的临时文件：
     * 遍历 DB 里所有带 [DownloadTaskEntity.directPart] 的任务，
     * 凡不在 [keepTaskIds] 里，就删其临时文件 + 计划文件 + 完成标记文件，并清空 DB 字段。
     * 读取任务列表失败时不做任何清理。
     */
    suspend fun cleanDirectParts(
        dao: DownloadTaskDao,
        keepTaskIds: Set<Long>,
    ): CleanResult {
        var freed = 0L
        var deleted = 0
        // Unlike cleanAfterStartup, a DAO failure here returns zeros without touching the merge
        // directory. A task's status plays no part: only membership in keepTaskIds protects it.
        val all = try {
            dao.listAll()
        } catch (_: Throwable) {
            return CleanResult(0, 0)
        }
        all.forEach { t ->
            if (t.directPart.isBlank()) return@forEach
            if (t.id in keepTaskIds) return@forEach
            val part = File(t.directPart)
            freed += sizeOf(part) + sizeOf(DownloadSaver.directPlanFile(part)) +
                sizeOf(DownloadSaver.directDoneFile(part))
            DownloadSaver.deleteDirectPart(t.directPart)
            try {
                dao.updateDirect(t.id, "", 0)
            } catch (_: Throwable) {
            }
            deleted++
        }
        return CleanResult(freed, deleted)
    }

    /** 删除一个任务的分片目录，返回其占用的字节数。 */
    fun deleteChunkDir(taskId: Long): Long {
        var freed = 0L
        // Sizes are summed whether or not deletePath succeeds, so the return value is the
        // footprint measured before deletion.
        listChunkDirs().filter { it.taskId == taskId }.forEach { d ->
            freed += sizeOf(d.dir)
            deletePath(d.dir)
        }
        return freed
    }

    /** 返回 taskId -> 该任务分片总字节数。 */
    fun chunkBytesByTask(): Map<Long, Long> =
        listChunkDirs()
            .groupingBy { it.taskId }
            .fold(0L) { acc, d -> acc + sizeOf(d.dir) }

    /**
     * 下载开始前的空间预检：
     * - 缓存盘需容纳分片（同盘时另加一份合并输出）、安全余量及其它任务的预留，已落盘部分不重复计算；
     * - 不同盘时保存盘需容纳一份完整文件及安全余量。
     * 两端可用空间均不得低于 [MIN_FREE_BYTES]。空间足够时返回 null，否则返回提示文案。
     */
    fun checkBeforeDownload(
        cacheDir: File,
        saveDir: File,
        totalBytes: Long,
        alreadyOnDiskBytes: Long = 0L,
        reservedCacheBytes: Long = 0L,
    ): String? = evaluateDownloadSpace(
        cacheFree = freeSpace(cacheDir),
        destFree = freeSpace(saveDir),
        sameVolume = sameVolume(cacheDir, saveDir),
        totalBytes = totalBytes,
        alreadyOnDiskBytes = alreadyOnDiskBytes,
        reservedCacheBytes = reservedCacheBytes,
    )

    /** [checkBeforeDownload] 的纯计算部分，不访问磁盘。 */
    internal fun evaluateDownloadSpace(
        cacheFree: Long?,
        destFree: Long?,
        sameVolume: Boolean,
        totalBytes: Long,
        alreadyOnDiskBytes: Long = 0L,
        reservedCacheBytes: Long = 0L,
    ): String? {
        // Negative totals count as unknown size (0). Bytes already on disk are clamped into
        // 0..total, so a stale larger value cannot make the need negative.
        val total = totalBytes.coerceAtLeast(0L)
        val alreadyThere = alreadyOnDiskBytes.coerceIn(0L, total)
        val margin = safetyMargin(total)

        // Cache checks run only when free space is known: first the MIN_FREE_BYTES floor, then the
        // computed need.
        if (cacheFree != null) {
            if (cacheFree < MIN_FREE_BYTES) {
                return "缓存目录可用空间不足（剩余 ${formatBytes(cacheFree)}）：" +
                    "请到「设置 → 储存目录」更换下载缓存目录，或清理磁盘后重试。"
            }
            // 同盘时分片与合并输出各占一份，不同盘时缓存盘只放分片；大小未知时只算预留。
            val requiredCache = saturatingAdd(
                when {
                    // Example: a 10 GiB file on the same volume, with 4 GiB of chunks present and
                    // 1 GiB reserved, needs 2 × 10 GiB + 256 MiB − 4 GiB + 1 GiB = 17 GiB 256 MiB.
                    total <= 0L -> 0L
                    sameVolume -> (requiredSpaceFor(total, writerCopiesToOwnStorage = 2) - alreadyThere)
                        .coerceAtLeast(0L)
                    else -> (requiredSpaceFor(total, writerCopiesToOwnStorage = 1) - alreadyThere)
                        .coerceAtLeast(0L)
                },
                reservedCacheBytes,
            )
            if (cacheFree < requiredCache) {
                return "缓存目录所在磁盘空间不足：本次需要约 ${formatBytes(requiredCache)}，当前可用 ${formatBytes(cacheFree)}。" +
                    (if (reservedCacheBytes > 0)
                        "（已为其它进行中的任务预留 ${formatBytes(reservedCacheBytes)}）"
                    else "") +
                    "请到「设置 → 储存目录」更换下载缓存目录，或清理磁盘后重试。"
            }
        }
        // The destination is checked only on a separate volume, because on the same volume its
        // copy is already in the cache requirement. It needs the whole file plus margin, with no
        // credit for chunks already downloaded.
        if (!sameVolume && destFree != null) {
            if (destFree < MIN_FREE_BYTES) {
                return "下载目录可用空间不足（剩余 ${formatBytes(destFree)}）：" +
                    "请到「设置 → 储存目录」更换下载保存目录，或清理磁盘后重试。"
            }
            if (total > 0L && destFree < requiredSpaceFor(total, writerCopiesToOwnStorage = 1)) {
                return "下载目录所在磁盘空间不足：本次需要约 ${formatBytes(requiredSpaceFor(total, writerCopiesToOwnStorage = 1))}，当前可用 ${formatBytes(destFree)}。" +
                    "请到「设置 → 储存目录」更换下载保存目录，或清理磁盘后重试。"
            }
        }
        return null
    }

    /**
     * 合并写最终文件前的预检：保存目录所在磁盘需容纳一份完整文件、安全余量
     * 以及其它正在合并的任务的预留。
     */
    fun checkBeforeMerge(saveDir: File, totalBytes: Long, reservedBytes: Long = 0L): String? =
        evaluateMergeSpace(freeSpace(saveDir), totalBytes, reservedBytes)

    /** [checkBeforeMerge] 的纯计算部分，不访问磁盘。 */
    internal fun evaluateMergeSpace(destFree: Long?, totalBytes: Long, reservedBytes: Long = 0L): String? {
        val total = totalBytes.coerceAtLeast(0L)
        // Unknown size blocks nothing. With a known size, 3 GiB plus 2 GiB reserved needs 3 GiB +
        // 256 MiB + 2 GiB, since 2% of 3 GiB is under the 256 MiB minimum.
        if (total <= 0) return null
        if (destFree == null) {
            // 可用空间未知时不拦截。
            return null
        }
        val required = saturatingAdd(requiredSpaceFor(total, writerCopiesToOwnStorage = 1), reservedBytes)
        return if (destFree < required) {
            "下载目录所在磁盘空间不足，无法合并保存：本次需要约 ${formatBytes(required)}，当前可用 ${formatBytes(destFree)}。" +
                (if (reservedBytes > 0)
                    "（已为其它正在合并的任务预留 ${formatBytes(reservedBytes)}）"
                else "") +
                "分片已保留，清理磁盘或更换下载目录后可继续。"
        } else null
    }

    /**
     * 直写模式的预检：保存目录所在磁盘需容纳一份完整文件及安全余量。
     */
    fun checkBeforeDirectDownload(saveDir: File, totalBytes: Long): String? {
        // This applies the same floor and whole-file rule as the destination side of
        // evaluateDownloadSpace, but with no reservation and no credit for data already written.
        val total = totalBytes.coerceAtLeast(0L)
        val destFree = freeSpace(saveDir)
        if (destFree != null) {
            if (destFree < MIN_FREE_BYTES) {
                return "下载目录可用空间不足（剩余 ${formatBytes(destFree)}）：" +
                    "请到「设置 → 储存目录」更换下载保存目录，或清理磁盘后重试。"
            }
            if (total > 0 && destFree < requiredSpaceFor(total, writerCopiesToOwnStorage = 1)) {
                return "下载目录所在磁盘空间不足（直写模式）：本次需要约 ${formatBytes(requiredSpaceFor(total, writerCopiesToOwnStorage = 1))}，" +
                    "当前可用 ${formatBytes(destFree)}。请清理目标磁盘或更换下载保存目录后重试。"
            }
        }
        return null
    }

    /**
     * 按当前文件所需空间判断是否空间不足；大小未知时按 [MIN_FREE_BYTES] 地板判断。
     */
    fun isPermanentSpaceShortage(
        cacheFree: Long?,
        destFree: Long?,
        sameVolume: Boolean,
        totalBytes: Long,
        alreadyOnDiskBytes: Long = 0L,
    ): Boolean {
        val total = totalBytes.coerceAtLeast(0L)
        // With unknown size only the 512 MiB floors decide, and the destination floor applies only
        // on a separate volume.
        if (total <= 0L) {
            return (cacheFree != null && cacheFree < MIN_FREE_BYTES) ||
                (!sameVolume && destFree != null && destFree < MIN_FREE_BYTES)
        }
        val alreadyThere = alreadyOnDiskBytes.coerceIn(0L, total)
        // With a known size the floors are not consulted; only the per-file need counts, computed
        // as in evaluateDownloadSpace but without reservations.
        if (cacheFree != null) {
            val cacheRequired = when {
                !sameVolume -> (requiredSpaceFor(total, writerCopiesToOwnStorage = 1) - alreadyThere).coerceAtLeast(0L)
                else -> (requiredSpaceFor(total, writerCopiesToOwnStorage = 2) - alreadyThere).coerceAtLeast(0L)
            }
            if (cacheFree < cacheRequired) return true
        }
        return !sameVolume && destFree != null && destFree < requiredSpaceFor(total, writerCopiesToOwnStorage = 1)
    }

    /**
     * 沿异常链按消息文本判断是否为磁盘空间不足。
     */
    fun isDiskFullError(error: Throwable): Boolean {
        // The message of the error and of each cause is checked in turn, ignoring case, so a
        // wrapped exception whose cause mentions ENOSPC still matches.
        var cur: Throwable? = error
        while (cur != null) {
            val msg = cur.message.orEmpty().lowercase()
            if (msg.contains("no space left on device") ||
                msg.contains("there is not enough space") ||
                msg.contains("not enough space on the disk") ||
                msg.contains("enospc") ||
                msg.contains("disk full")
            ) return true
            cur = cur.cause
        }
        return false
    }

    /** 空间不足时使用的异常类型，[message] 为提示文案。 */
    class LowDiskSpaceException(message: String) : IllegalStateException(message)

    /** 目录（或其最近的已存在上级目录）所在分区的可用字节数；为 0 或失败时返回 null。 */
    fun freeSpace(dir: File): Long? = try {
        /**
         * A directory not yet created is measured through its nearest existing ancestor: /data/x/y
         * falls back to /data when x is missing.
         */
        var probe: File? = dir.absoluteFile
        while (probe != null && !probe.exists()) probe = probe.parentFile
        /**
         * A reported 0 becomes null, as does any exception, so callers treat both as unknown.
         */
        probe?.usableSpace?.takeIf { it > 0 }
    } catch (_: Throwable) {
        null
    }

    /** 两个目录是否位于同一卷（判断分片盘与保存盘是否同盘）。 */
    fun sameVolume(a: File, b: File): Boolean {
        // The roots are compared ignoring case (Windows drives), then the file stores of the
        // nearest existing ancestors: on POSIX every absolute path has root "/". If either path
        // has no existing ancestor, the volumes count as different.
        val dirA = existingOf(a) ?: return false
        val dirB = existingOf(b) ?: return false
        if (!dirA.toPath().root.toString().equals(dirB.toPath().root.toString(), ignoreCase = true)) return false
        // A failed FileStore lookup counts as different volumes.
        return runCatching { Files.getFileStore(dirA.toPath()) == Files.getFileStore(dirB.toPath()) }.getOrDefault(false)
    }

    /**
     * Uses the same upward walk as freeSpace and returns null only if not even the filesystem root
     * exists.
     */
    private fun existingOf(dir: File): File? {
        var probe: File? = dir.absoluteFile
        while (probe != null && !probe.exists()) probe = probe.parentFile
        return probe
    }

    /**
     * Returns the space for writerCopiesToOwnStorage full copies plus safetyMargin; an unknown or
     * non-positive size needs just the 256 MiB minimum margin.
     */
    private fun requiredSpaceFor(
        totalBytes: Long,
        writerCopiesToOwnStorage: Int,
    ): Long {
        if (totalBytes <= 0L) return safetyMargin(0L)
        val margin = safetyMargin(totalBytes)
        // 饱和乘加，避免超大文件时 Long 运算回绕后误判空间足够。
        if (totalBytes > (Long.MAX_VALUE - margin) / writerCopiesToOwnStorage) return Long.MAX_VALUE
        // Below the Long.MAX_VALUE guard the value is exact: 100 GiB with 2 copies gives 200 GiB +
        // 2 GiB.
        return totalBytes * writerCopiesToOwnStorage + margin
    }

    /**
     * Negative inputs count as 0, and the sum stops at Long.MAX_VALUE instead of wrapping
     * negative.
     */
    private fun saturatingAdd(a: Long, b: Long): Long {
        val left = a.coerceAtLeast(0L)
        val right = b.coerceAtLeast(0L)
        return if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right
    }

    /**
     * A single file reports its length, and a directory reports the total length of all regular
     * files below it; a missing path or any exception yields 0.
     */
    private fun sizeOf(file: File): Long = try {
        if (file.isFile) {
            file.length()
        } else {
            file.walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() }
        }
    } catch (_: Throwable) {
        0L
    }

    /**
     * Directories are removed recursively. Returns false on any failure, which the clean* methods
     * and cleanupOrphans use to skip counting.
     */
    private fun deletePath(file: File): Boolean = try {
        if (file.isDirectory) file.deleteRecursively() else file.delete()
    } catch (_: Throwable) {
        false
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches TB. B and KB print without
     * decimals and MB and above with two, so 1536 gives 2 KB and 3 GiB gives 3.00 GB; zero or
     * negative input gives 0 B.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var i = 0
        var v = bytes.toDouble()
        while (v >= 1024.0 && i < units.size - 1) {
            v /= 1024.0
            i++
        }
        return if (i >= 2) "%.2f %s".format(v, units[i]) else "%.0f %s".format(v, units[i])
    }

    /**
     * 缓存占用。[bytes] / [dirs] 为分片与合并临时文件（[usage]）；[usageSnapshot] 另外给出整个缓存目录的
     * [total]：临时文件 [tempBytes]、分片 [segmentBytes]、其它 [otherBytes]，以及 ≥3 天的残留文件数。
     */
    data class Usage(
        val bytes: Long,
        val dirs: Int,
        val tempBytes: Long = 0L,
        val segmentBytes: Long = 0L,
        val otherBytes: Long = 0L,
        val orphanTempFiles: Int = 0,
    ) {
        /**
         * Sums only the breakdown fields, so it is 0 for results of usage(), which sets just bytes
         * and dirs.
         */
        val total: Long get() = tempBytes + segmentBytes + otherBytes
    }

    /**
     * plus adds both fields, letting cleanAfterStartup accumulate its steps with +.
     */
    data class CleanResult(val freedBytes: Long, val deletedDirs: Int) {
        operator fun plus(other: CleanResult): CleanResult =
            CleanResult(
                freedBytes = freedBytes + other.freedBytes,
                deletedDirs = deletedDirs + other.deletedDirs,
            )
    }

    /**
     * Pairs a chunk directory with the task id parsed from its name.
     */
    private data class ChunkDir(val dir: File, val taskId: Long)
}
