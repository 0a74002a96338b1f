/*
 * Measures, deletes and budgets the download cache, where chunk bytes and merge temporaries sit on
 * disk while task state comes from DownloadTaskDao. The cleaners all find chunk directories
 * through one scan that turns numeric directory names into task ids. Startup cleanup reads the
 * task list once and then, in order, removes chunk directories, merge leftovers and direct-write
 * files, with an emergency pass last. The space checks resolve free space and volume identity from
 * the real disk and pass them to pure evaluators that return a display message or null. Sizes are
 * always read before deleting.
 */
package com.eldeza.app.data.download

import com.eldeza.app.AppContext
import com.eldeza.app.data.db.DownloadTaskDao
import com.eldeza.app.util.Log
import java.io.File
import java.nio.file.Files

/**
 * 下载缓存清理与缓存盘空间守卫。
 *
 * 分片「状态」存在数据库，「字节」存在缓存盘（分片文件 + 合并临时区 +
 * 直写模式临时文件）。这里集中负责：
 *  - 启动时按任务状态清理可删的字节（分片目录、合并临时文件、直写残留）；
 *  - 按任务 id 清理分片目录；
 *  - 下载/合并前的磁盘空间检查。
 *
 * 清理操作中的文件系统异常会被吞掉，按 0 字节 / 删除失败计。
 */
object DownloadCacheMaintenance {

    /**
     * Log tag shared by every message written here.
     */
    private const val TAG = "YunX-DL"

    /** 可用空间的绝对下限（512 MB）。 */
    const val MIN_FREE_BYTES: Long = 512L * 1024 * 1024

    /**
     * 启动清理时的紧急阈值（2 GB）：缓存盘可用空间低于此值时，额外清理
     * 失败任务的分片目录。
     */
    private const val STARTUP_EMERGENCY_FREE_BYTES: Long = 2L * 1024 * 1024 * 1024

    /**
     * Binary megabyte, so 256L * MB in safetyMargin is 268,435,456 bytes.
     */
    const val MB: Long = 1024 * 1024

    /** 按文件总大小 [totalBytes] 计算的安全余量：max(256 MB, 总大小的 2%)。 */
    fun safetyMargin(totalBytes: Long): Long = maxOf(256L * MB, totalBytes.coerceAtLeast(0L) / 50)

    // ---- 空间占用统计 ----

    /** 缓存盘软件托管空间占用。 */
    data class Usage(val bytes: Long, val dirs: Int)

    /** 以任务 id 命名的分片目录。 */
    private data class ChunkDir(val dir: File, val taskId: Long)

    /** 下载临时目录顶层及其 download_tmp 子目录下，名称为任务 id 的目录。 */
    private fun chunkDirs(): List<ChunkDir> {
        // Both the top-level temp directory and its download_tmp child may hold chunk directories,
        // so both are scanned.
        val outer = AppContext.downloadTmpDir
        val inner = File(outer, "download_tmp")
        val out = mutableListOf<ChunkDir>()
        (outer.listFiles() ?: emptyArray()).forEach { f ->
            if (f.isDirectory && f.name != "download_tmp") {
                // download_tmp is skipped here because it is scanned on its own below; names that
                // do not parse as Long, such as "abc", are ignored.
                f.name.toLongOrNull()?.let { out += ChunkDir(f, it) }
            }
        }
        (inner.listFiles() ?: emptyArray()).forEach { f ->
            if (f.isDirectory) {
                // A missing or unreadable directory gives null from listFiles and is treated as
                // empty.
                f.name.toLongOrNull()?.let { out += ChunkDir(f, it) }
            }
        }
        // The same id can appear twice, once per level, and each entry is handled separately by
        // callers.
        return out
    }

    /** 统计缓存盘软件托管空间占用（分片目录 + 合并临时区）。 */
    fun usage(): Usage {
        var bytes = 0L
        var dirs = 0
        for (entry in chunkDirs()) {
            // sizeOf returns 0 on error, so an unreadable directory still counts toward dirs but
            // adds no bytes.
            bytes += sizeOf(entry.dir)
            dirs++
        }
        // The merge area adds bytes but not dirs, so dirs counts chunk directories only.
        bytes += sizeOf(AppContext.mergeDir)
        return Usage(bytes, dirs)
    }

    // ---- 清理动作 ----

    class LowDiskSpaceException(message: String) : IllegalStateException(message)

    /**
     * Results from separate cleaners are merged with plus, which cleanAfterStartup uses to build
     * its total.
     */
    data class CleanResult(val freedBytes: Long, val deletedDirs: Int) {
        operator fun plus(other: CleanResult) =
            CleanResult(freedBytes + other.freedBytes, deletedDirs + other.deletedDirs)
    }

    /**
     * 删除任务 id 不在 [keepTaskIds] 中的全部分片目录。
     * 释放字节按删除成功的目录在删除前的大小计。
     */
    fun cleanChunkDirsExcept(keepTaskIds: Set<Long>): CleanResult {
        var freed = 0L
        var deleted = 0
        for (entry in chunkDirs()) {
            // Any id absent from the keep set is deleted, including directories whose task no
            // longer exists in the database.
            if (entry.taskId in keepTaskIds) continue
            // Size is read before deleting and added only if deletion succeeds.
            val size = sizeOf(entry.dir)
            // deleteDir swallows exceptions and returns false, so a failed delete leaves both
            // counters unchanged.
            if (deleteDir(entry.dir)) {
                freed += size
                deleted++
            }
        }
        return CleanResult(freed, deleted)
    }

    /** 删除合并临时区 [AppContext.mergeDir] 下的全部文件。 */
    fun cleanMergeLeftovers(): CleanResult {
        var freed = 0L
        var deleted = 0
        // Every entry, file or directory, is removed, because nothing in the merge area is kept
        // across startups.
        for (entry in AppContext.mergeDir.listFiles() ?: emptyArray()) {
            // As in the chunk cleaners, freed bytes are counted only when deletion succeeds.
            val size = sizeOf(entry)
            if (deleteDir(entry)) {
                freed += size
                deleted++
            }
        }
        return CleanResult(freed, deleted)
    }

    /**
     * 启动时的清理：
     *  1. 删除状态为 3 的任务及数据库中已不存在的任务的分片目录，并清空合并临时区；
     *  2. 清理直写临时文件：状态为 3 的任务，或 part 文件已不存在的任务，删除其
     *     直写文件并清空数据库中的直写记录；
     *  3. 缓存盘可用空间低于 [STARTUP_EMERGENCY_FREE_BYTES] 时，额外删除失败任务
     *     的分片目录。
     *
     * 读取任务列表失败时只清理合并临时区。
     */
    suspend fun cleanAfterStartup(dao: DownloadTaskDao): CleanResult {
        // If the task list cannot be read, the code cannot tell which chunk directories are live,
        // so it returns after cleaning only the merge area.
        val before = try {
            dao.listAll()
        } catch (e: Throwable) {
            Log.w(TAG, "缓存清理：读取任务列表失败，只清理合并残留：${e.message}")
            return cleanMergeLeftovers()
        }
        // Ids not in the database are also left out of this set, so their directories are removed
        // too.
        val keepIds = before.filter { it.status != 3 }.map { it.id }.toSet()

        // Chunk and merge cleanup run before the free-space reading below, so space they free
        // counts toward the emergency threshold.
        var result = cleanChunkDirsExcept(keepIds) + cleanMergeLeftovers()

        var directFreed = 0L
        var directDeleted = 0
        for (task in before) {
            // Tasks with no recorded direct-write path have nothing on disk to remove.
            if (task.directPart.isBlank()) continue
            val part = File(task.directPart)
            // 状态不为 3 且 part 文件仍在的任务保留其直写进度。
            if (task.status != 3 && part.isFile) continue
            // The part, plan and done files are sized before deletion, so the total reflects what
            // existed, whatever deleteDirectPart manages to remove.
            val freedBytes = sizeOf(part) +
                sizeOf(DownloadSaver.directPlanFile(part)) +
                sizeOf(DownloadSaver.directDoneFile(part))
            directFreed += freedBytes
            DownloadSaver.deleteDirectPart(task.directPart)
            // A failed database update is swallowed; the files are already gone, and the loop
            // continues.
            runCatching { dao.updateDirect(task.id, "", 0) }
            directDeleted++
        }
        // Direct-write bytes are only logged and are not added to the returned result.
        if (directFreed > 0L || directDeleted > 0) {
            Log.i(TAG, "启动清理直写临时文件：释放 ${formatBytes(directFreed)}，清理 $directDeleted 项")
        }

        // 缓存盘空间告急时，额外清理失败任务（状态 4）的分片目录。
        val free = freeSpace(AppContext.cacheDir)
        // A null free value means space could not be read, so the emergency pass is skipped.
        if (free != null && free < STARTUP_EMERGENCY_FREE_BYTES) {
            val failedIds = before.filter { it.status == 4 }.map { it.id }.toSet()
            if (failedIds.isNotEmpty()) {
                val extra = cleanChunkDirsFor(failedIds)
                result = result + extra
                Log.w(TAG, "缓存盘可用空间仅 ${formatBytes(free)}，已额外清理失败任务分片：${formatBytes(extra.freedBytes)}")
            }
        }

        if (result.freedBytes > 0) {
            Log.i(TAG, "启动缓存清理完成：释放 ${formatBytes(result.freedBytes)}，删除 ${result.deletedDirs} 个目录")
        }
        return result
    }

    /** 删除指定任务 id 集合的分片目录。 */
    fun cleanChunkDirsFor(taskIds: Set<Long>): CleanResult {
        var freed = 0L
        var deleted = 0
        for (entry in chunkDirs()) {
            if (entry.taskId in taskIds) {
                val size = sizeOf(entry.dir)
                if (deleteDir(entry.dir)) { freed += size; deleted++ }
            }
        }
        return CleanResult(freed, deleted)
    }

    /**
     * 清理直写临时文件。
     *
     * [keepTaskIds] 中的任务保留；其余 directPart 非空的任务，其 part 文件
     * （连同 plan/done 文件）被删除，并在数据库中清空直写记录，
     * 等同于丢弃直写续传进度。读取任务列表失败时不做任何清理。
     */
    suspend fun cleanDirectParts(dao: DownloadTaskDao, keepTaskIds: Set<Long>): CleanResult {
        // A failed read returns an empty result instead of throwing.
        val tasks = runCatching { dao.listAll() }.getOrNull() ?: return CleanResult(0L, 0)
        var freed = 0L
        var deleted = 0
        for (task in tasks) {
            if (task.directPart.isBlank() || task.id in keepTaskIds) continue
            val part = File(task.directPart)
            // Every task with a non-blank directPart that is not kept is cleared, whatever its
            // status.
            freed += sizeOf(part) + sizeOf(DownloadSaver.directPlanFile(part)) + sizeOf(DownloadSaver.directDoneFile(part))
            DownloadSaver.deleteDirectPart(task.directPart)
            runCatching { dao.updateDirect(task.id, "", 0) }
            deleted++
        }
        return CleanResult(freed, deleted)
    }

    /**
     * Removes every chunk directory named for taskId at either level and returns the summed size
     * measured before each delete.
     */
    fun deleteChunkDir(taskId: Long): Long {
        var freed = 0L
        chunkDirs().filter { it.taskId == taskId }.forEach {
            freed += sizeOf(it.dir)
            deleteDir(it.dir)
        }
        return freed
    }

    /** 一次扫描统计各任务分片目录占用的字节数。 */
    fun chunkBytesByTask(): Map<Long, Long> {
        val totals = HashMap<Long, Long>()
        // Directories with the same id at both levels are added into one total.
        for (entry in chunkDirs()) totals[entry.taskId] = (totals[entry.taskId] ?: 0L) + sizeOf(entry.dir)
        return totals
    }

    // ---- 下载前空间检查 ----

    /**
     * 下载前磁盘空间检查。
     *
     * 分段下载的字节先写到 [cacheDir]，合并后另一份写到 [saveDir]。两者在同一
     * 卷上时缓存盘需要约 2× [totalBytes] + 余量，否则各自需要 1× + 余量。
     *
     *  - [totalBytes]：本次待下载文件的总字节数；未知（≤ 0）时只校验绝对下限。
     *  - [alreadyOnDiskBytes]：本任务已落盘的分片字节数，从缓存盘需求中扣除。
     *  - [reservedCacheBytes]：已为其它进行中任务预留的字节数，计入缓存盘需求。
     *
     * 返回 `null` 表示空间充足，否则返回可直接展示的错误说明。
     */
    fun checkBeforeDownload(
        cacheDir: File,
        saveDir: File,
        totalBytes: Long,
        alreadyOnDiskBytes: Long = 0L,
        reservedCacheBytes: Long = 0L,
    ): String? = evaluateDownloadSpace(
        freeSpace(cacheDir),
        freeSpace(saveDir),
        sameVolume(cacheDir, saveDir),
        totalBytes,
        alreadyOnDiskBytes,
        reservedCacheBytes,
    )

    /**
     * 纯逻辑：根据缓存盘 / 下载目录的可用空间、是否同卷、文件总大小、已落盘
     * 字节数与其它任务的预留，判定下载前空间是否不足。返回 `null` 表示充足，
     * 否则返回可直接展示的错误说明。参数含义见 [checkBeforeDownload]。
     */
    internal fun evaluateDownloadSpace(
        cacheFree: Long?,
        destFree: Long?,
        sameVolume: Boolean,
        totalBytes: Long,
        alreadyOnDiskBytes: Long = 0L,
        reservedCacheBytes: Long = 0L,
    ): String? {
        // Negative sizes are treated as unknown (0), and existing is clamped so it can never
        // exceed the total.
        val total = totalBytes.coerceAtLeast(0L)
        val existing = alreadyOnDiskBytes.coerceIn(0L, total)
        val margin = safetyMargin(total)

        // 缓存盘：扣除已落盘分片后检查剩余需求，并计入其它任务的预留。
        if (cacheFree != null) {
            // The absolute floor is checked first, so it applies even when the file size is
            // unknown.
            if (cacheFree < MIN_FREE_BYTES) {
                return "缓存目录可用空间不足（剩余 ${formatBytes(cacheFree)}）：请到「设置 → 储存目录」更换下载缓存目录，或清理磁盘后重试。"
            }
            // With an unknown size ownNeed is 0, so only the reservation is checked below.
            val ownNeed = if (total <= 0L) 0L else if (sameVolume) {
                (needBytes(total, 2) - existing).coerceAtLeast(0L)
            } else {
                (needBytes(total, 1) - existing).coerceAtLeast(0L)
            }
            // Example: total 10 GB on one volume with 4 GB already on disk gives ownNeed 20 GB +
            // 256 MB − 4 GB = 16 GB + 256 MB; a 1 GB reservation makes need 17 GB + 256 MB.
            val need = addClamped(ownNeed, reservedCacheBytes)
            if (cacheFree < need) {
                return "缓存目录所在磁盘空间不足：本次需要约 ${formatBytes(need)}，当前可用 ${formatBytes(cacheFree)}。" +
                    (if (reservedCacheBytes > 0L) "（已为其它进行中的任务预留 ${formatBytes(reservedCacheBytes)}）" else "") +
                    "请到「设置 → 储存目录」更换下载缓存目录，或清理磁盘后重试。"
            }
        }

        // 下载目录若单独成盘，校验它承得下最终文件（total + 余量）。
        if (!sameVolume && destFree != null) {
            // The destination is checked only on a separate volume, because on the same volume the
            // cache check above already counted both copies.
            if (destFree < MIN_FREE_BYTES) {
                return "下载目录可用空间不足（剩余 ${formatBytes(destFree)}）：请到「设置 → 储存目录」更换下载保存目录，或清理磁盘后重试。"
            }
            // Existing chunk bytes are not subtracted here, because the final file has not been
            // written yet.
            if (total > 0L && destFree < needBytes(total, 1)) {
                return "下载目录所在磁盘空间不足：本次需要约 ${formatBytes(needBytes(total, 1))}，当前可用 ${formatBytes(destFree)}。请到「设置 → 储存目录」更换下载保存目录，或清理磁盘后重试。"
            }
        }
        return null
    }

    /**
     * 合并前检查输出盘是否放得下最终文件：需要 total + 余量，再加上
     * [reservedBytes]（其它正在合并的任务的预留）。
     */
    fun checkBeforeMerge(saveDir: File, totalBytes: Long, reservedBytes: Long = 0L): String?
        = evaluateMergeSpace(freeSpace(saveDir), totalBytes, reservedBytes)

    /**
     * 直写（非分段，直接流式落盘到最终文件）下载前的空间检查。
     *
     * 直写没有缓存盘阶段，只校验保存目录：已知大小时需要 total + 余量，
     * 未知大小时仅校验绝对下限。读不到可用空间时不做检查。
     */
    fun checkBeforeDirectDownload(saveDir: File, totalBytes: Long): String? {
        val total = totalBytes.coerceAtLeast(0L)
        // Unreadable free space skips the check and reports enough space.
        val free = freeSpace(saveDir) ?: return null
        if (free < MIN_FREE_BYTES) {
            return "下载目录可用空间不足（剩余 ${formatBytes(free)}）：请到「设置 → 储存目录」更换下载保存目录，或清理磁盘后重试。"
        }
        if (total > 0L && free < needBytes(total, 1)) {
            return "下载目录所在磁盘空间不足（直写模式）：本次需要约 ${formatBytes(needBytes(total, 1))}，当前可用 ${formatBytes(free)}。请清理目标磁盘或更换下载保存目录后重试。"
        }
        return null
    }

    /**
     * 与 [evaluateDownloadSpace] 相同的判定，但不计其它任务的预留字节；
     * 大小未知时只校验绝对下限。
     */
    fun isPermanentSpaceShortage(
        cacheFree: Long?,
        destFree: Long?,
        sameVolume: Boolean,
        totalBytes: Long,
        alreadyOnDiskBytes: Long = 0L,
    ): Boolean {
        // Reservations for other tasks are left out, so a true result means the shortfall remains
        // even if every other task finishes.
        val total = totalBytes.coerceAtLeast(0L)
        if (total <= 0L) {
            if (cacheFree != null && cacheFree < MIN_FREE_BYTES) return true
            if (!sameVolume && destFree != null && destFree < MIN_FREE_BYTES) return true
            return false
        }
        val existing = alreadyOnDiskBytes.coerceIn(0L, total)
        if (cacheFree != null) {
            val ownNeed = if (sameVolume) {
                (needBytes(total, 2) - existing).coerceAtLeast(0L)
            } else {
                (needBytes(total, 1) - existing).coerceAtLeast(0L)
            }
            // Unlike evaluateDownloadSpace, a known size skips the 512 MB floor and compares only
            // against ownNeed.
            if (cacheFree < ownNeed) return true
        }
        if (!sameVolume && destFree != null && destFree < needBytes(total, 1)) return true
        return false
    }

    internal fun evaluateMergeSpace(destFree: Long?, totalBytes: Long, reservedBytes: Long = 0L): String? {
        val total = totalBytes.coerceAtLeast(0L)
        // An unknown size or unreadable free space both count as enough space for merging.
        if (total <= 0L) return null
        val free = destFree ?: return null
        // Example: a 20 GB file needs 20 GB + 409.6 MB (2 % of 20 GB beats 256 MB), plus any
        // reservation.
        val need = addClamped(needBytes(total, 1), reservedBytes)
        return if (free < need) {
            "下载目录所在磁盘空间不足，无法合并保存：本次需要约 ${formatBytes(need)}，当前可用 ${formatBytes(free)}。" +
                (if (reservedBytes > 0L) "（已为其它正在合并的任务预留 ${formatBytes(reservedBytes)}）" else "") +
                "分片已保留，清理磁盘或更换下载目录后可继续。"
        } else null
    }

    /**
     * 判定一个下载/合并失败是否属于「磁盘空间不足」。查找整条 cause 链，
     * 按常见的底层错误消息匹配。
     */
    fun isDiskFullError(error: Throwable): Boolean {
        // Walks error, then its cause, and so on, so a disk-full error wrapped by other exceptions
        // is still found.
        var t: Throwable? = error
        while (t != null) {
            // Messages are lowercased so matching ignores case.
            val msg = (t.message ?: "").lowercase()
            if (
                "no space left on device" in msg ||
                "there is not enough space" in msg ||      // Windows 下的提示
                "not enough space on the disk" in msg ||
                "enospc" in msg ||
                "disk full" in msg
            ) return true
            t = t.cause
        }
        return false
    }

    /**
     * 某路径所在磁盘的可用字节数。沿父目录向上找到首个已存在的目录再查
     * （[File.getUsableSpace] 要求路径存在）。读不到、为 0 或出现异常时返回 null，
     * 调用方按「跳过检查」处理。
     */
    fun freeSpace(dir: File): Long? = runCatching {
        // Walks up until an existing path is found, for example from a save directory not yet
        // created to its parent.
        var d: File? = dir.absoluteFile
        while (d != null && !d.exists()) d = d.parentFile
        // A reading of 0 is mapped to null, so callers skip checks instead of reporting a full
        // disk.
        d?.usableSpace?.takeIf { it > 0 }
    }.getOrNull()

    /**
     * 两个路径是否位于同一卷：比较各自首个已存在祖先的根路径（忽略大小写）及其所在的文件存储。
     * 任一根读不到时按「非同卷」处理。
     */
    fun sameVolume(a: File, b: File): Boolean {
        // Each root comes from the first existing ancestor, so paths that do not exist yet can
        // still be compared.
        val ra = volumeRoot(a) ?: return false
        val rb = volumeRoot(b) ?: return false
        // Path.root on a single-root filesystem is "/" for every absolute path, so equal roots are
        // confirmed by comparing the file stores of the existing ancestors.
        if (!ra.absolutePath.equals(rb.absolutePath, ignoreCase = true)) return false
        val ea = existingAncestor(a) ?: return false
        val eb = existingAncestor(b) ?: return false
        // Files.getFileStore can throw, for example if the path disappears; that counts as not the
        // same volume.
        return runCatching { Files.getFileStore(ea.toPath()) == Files.getFileStore(eb.toPath()) }.getOrDefault(false)
    }

    private fun existingAncestor(dir: File): File? {
        var d: File? = dir.absoluteFile
        while (d != null && !d.exists()) d = d.parentFile
        return d
    }

    /** 路径首个已存在祖先的根目录，读不到返回 null。 */
    private fun volumeRoot(dir: File): File? {
        var d: File? = dir.absoluteFile
        while (d != null && !d.exists()) d = d.parentFile
        val target = d?.toPath() ?: return null
        return target.root?.toFile()
    }

    /** total 字节所需总空间 ≈ `total × multiplier + safetyMargin`（保守）。 */
    private fun needBytes(total: Long, multiplier: Int): Long {
        // Reached only with non-positive totals, where the result is the 256 MB floor margin.
        if (total <= 0L) return safetyMargin(0L)
        val margin = safetyMargin(total)
        // 防溢出：total*multiplier 接近 Long.MAX 时饱和，保守判定不足即可。
        if (total > (Long.MAX_VALUE - margin) / multiplier) return Long.MAX_VALUE
        return total * multiplier + margin
    }

    private fun addClamped(a: Long, b: Long): Long {
        // Negative inputs count as 0, so a negative reservation cannot lower the requirement.
        val x = a.coerceAtLeast(0L)
        val y = b.coerceAtLeast(0L)
        return if (x > Long.MAX_VALUE - y) Long.MAX_VALUE else x + y
    }

    /**
     * Directories are summed over every regular file beneath them; any failure during the walk
     * makes the size 0.
     */
    private fun sizeOf(file: File): Long = runCatching {
        if (file.isFile) file.length()
        else file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)

    /** 删除目录或文件，返回删除操作本身的结果；出现异常时返回 `false`。 */
    private fun deleteDir(file: File): Boolean = runCatching {
        // deleteRecursively can return false after removing only part of a tree, and the caller
        // then records nothing as freed.
        if (file.isDirectory) file.deleteRecursively() else file.delete()
    }.getOrDefault(false)

    /** 字节格式化为可读单位。 */
    fun formatBytes(bytes: Long): String {
        // Zero and negative values both print as "0 B".
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var i = 0
        while (value >= 1024 && i < units.size - 1) {
            value /= 1024
            i++
        }
        // B and KB print as whole numbers, larger units with two decimals: 1536 gives "2 KB" and
        // 1,610,612,736 gives "1.50 GB".
        return if (i >= 2) "%.2f %s".format(value, units[i]) else "%.0f %s".format(value, units[i])
    }
}
