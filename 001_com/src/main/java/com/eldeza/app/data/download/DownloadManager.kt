/*
 * Runs every download task, from its database row to a saved file. enqueue inserts a row and
 * passes its id to launchTask, which runs attempts through the queue, retry and run controls. Each
 * attempt calls runTask, which picks one path (engine, DASH merge, motion photo, HLS, or a direct
 * link as chunks, direct write or a single stream) and records the final size. All paths share the
 * speed limiter, the cross-task Range permits, throttled progress writes, the tray tooltip and the
 * stats flow. Startup cleanup must finish before any task touches its chunk directory.
 */
package com.eldeza.app.data.download

import com.eldeza.app.AppContext
import com.eldeza.app.data.db.DownloadTaskDao
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.util.DesktopActions
import com.eldeza.app.util.Log
import com.eldeza.app.util.TrayManager
import com.talnoro.core.SourceRejected
import com.talnoro.core.TaskAttempts
import com.talnoro.core.TaskQueue
import com.talnoro.core.TaskRuns
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

private const val TAG = "YunX-DL"

// 解析计划串中的 chunks/total/main 数值
internal val PLAN_CHUNKS = Regex("chunks=(\\d+)")
/**
 * runChunked writes the plan as "chunks=N total=N main=N". Only the total pattern decides whether
 * a stored plan is reused.
 */
internal val PLAN_TOTAL = Regex("total=(\\d+)")
internal val PLAN_MAIN = Regex("main=(\\d+)")

/**
 * runDirect clamps the connection count to 1..8, whatever the task or the setting asks for.
 */
private const val RANGE_WORKERS_CAP = 8
/**
 * This is the per-range floor for a DASH track, which is split into ceil(size / 2 MiB) ranges. A
 * 10 MiB track gets 5 ranges.
 */
private const val DASH_CHUNK_MIN = 2L * 1024 * 1024
/** Parallel worker cap for fragmented media. */
private const val DASH_WORKERS_CAP = 32
/**
 * Past this count the ranges grow instead. A 5 GiB track would need 2560 ranges at the floor, so
 * it gets 1024 ranges of 5 MiB.
 */
private const val DASH_MAX_CHUNKS = 1024                     // 分片总数上限
private const val DASH_CHUNK_ATTEMPTS = 2
/**
 * runDashMerge turns parallel on only when the larger track reaches this size. downloadDashTrack
 * checks the same bound again per track.
 */
private const val PARALLEL_MIN_BYTES = 4L * 1024 * 1024
/** Stagger parallel worker start. */
private const val STAGGER_CAP = 8
private const val STAGGER_MS = 25L
private const val PREEMPT_TICK_MS = 5_000L
private const val PREEMPT_COOLDOWN_MS = 10_000L
private const val PREEMPT_MIN_REMAIN = 128L * 1024
private const val PREEMPT_MAX = 3
private const val PREEMPT_PER_TICK = 2
private const val PREEMPT_ENDGAME_INFLIGHT = 3
private const val PREEMPT_ENDGAME_MIN_AGE_MS = 3_000L
/**
 * A failed chunked run becomes a single stream once this many main chunks report Range ignored, or
 * all of them if there are fewer. With main=2, two reports are enough.
 */
private const val RANGE_IGNORED_TOLERANCE = 3

/** Range requests in flight over all tasks. */
private const val INFLIGHT_CAP = 64
/** Minimum gap between two progress writes of one task. */
private const val PERSIST_INTERVAL_MS = 500L
/** Minimum gap between two tray progress updates. */
private const val NOTIFY_INTERVAL_MS = 1_000L
/** Kind of a web page HLS stream (saved as .mp4 when it can be remuxed). */
private const val WEB_HLS = "web_hls"

/** The origin answered a range request with the whole file: the task is rerun as one stream. */
private class RangeIgnoredException : IOException("服务器忽略 Range 请求，改用单连接整流下载")

/**
 * 下载管理器：任务入队、排队（[TaskQueue]，并发上限取 [maxTasksProvider]）、重试（[TaskAttempts]）、
 * 暂停 / 继续 / 删除（[TaskRuns]），以及各种下载方式：
 *
 * - 多连接分片（主分片池 + 弹性区间，逐块 SHA-256，补下缺失区间后合并）；
 * - 直写（单连接 / 多连接直接写入保存目录下的 `.part`，多连接带计划与进度清单，可续传）；
 * - 整流（大小未知或服务器忽略 Range）；
 * - DASH 音视频分轨下载后合轨、动态照片（静图 + 视频）、HLS。
 *
 * 所有设置都以 provider 传入，每次用到时读取当前值。
 */
class DownloadManager(
    internal val dao: DownloadTaskDao,
    chunkDownloader: ChunkDownloader,
    private val maxConnectionsProvider: (String) -> Int,
    internal val downloadDirProvider: () -> String,
    internal val maxTasksProvider: () -> Int,
    private val speedLimitProvider: () -> Long = { 0L },
    private val retryTimesProvider: () -> Int = { 3 },
    private val keepAwakeProvider: () -> Boolean = { false },
    private val showSpeedProvider: () -> Boolean = { false },
    private val directWriteSingleProvider: () -> Boolean = { false },
    private val directWriteMultiProvider: () -> Boolean = { false },
    internal val gopeedEngineEnabledProvider: () -> Boolean = { false },
) {
    internal val downloader: ChunkDownloader = chunkDownloader

    // A SupervisorJob means one failing launch does not cancel the scope or the other tasks. The
    // IO dispatcher suits the blocking file and database calls made here.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The limit is passed as a lambda rather than a number, so the queue can read the current
    // setting instead of a value fixed at construction.
    private val queue = TaskQueue { maxTasksProvider() }
    private val runs = TaskRuns(scope)
    private val attempts = TaskAttempts(queue)

    /** 全部任务（来自数据库，随改动刷新）。 */
    val tasks: Flow<List<DownloadTaskEntity>> = dao.observeAll()

    // Keyed by task id. Progress helpers add or replace a task's entry. runTask, the failure
    // branch of launchTask, pause, remove and redownload drop it.
    internal val _stats = MutableStateFlow<Map<Long, DownloadStats>>(emptyMap())

    /** 进行中任务的实时速度、剩余时间、连接数、合并 / 校验进度。 */
    val stats: StateFlow<Map<Long, DownloadStats>> = _stats.asStateFlow()

    // One limiter serves every task and track, so the speed setting caps the combined rate, not
    // each download separately.
    internal val speedLimiter = SpeedLimiter { speedLimitProvider() }

    /** 所有任务共用：同时在途的 Range 请求数上限。 */
    internal val inflightLimiter = Semaphore(INFLIGHT_CAP)

    /** 各任务在途的分片（调试页读取）。 */
    private val inflightByTask = ConcurrentHashMap<Long, Map<String, InflightChunk>>()

    // This timestamp is shared by all tasks, so the tray tooltip changes at most once per second
    // overall.
    private val lastNotifyAt = AtomicLong(0L)

    /** 启动清理；任务在它结束后才开始，免得新任务的分片目录被当作残留删掉。 */
    private val startupCleanup = scope.launch {
        DownloadCacheMaintenance.cleanAfterStartup(dao)
    }

    // Kotlin runs initializers in declaration order, so startupCleanup already exists when this
    // block runs.
    init {
        scope.launch {
            // Tasks are relaunched only after cleanup finishes, and in ascending id order.
            startupCleanup.join()
            // 上次退出时排队中 / 下载中的任务继续。
            dao.listAll().filter { it.status == 0 || it.status == 1 }.sortedBy { it.id }.forEach { launchTask(it.id) }
        }
    }

    /**
     * 新建下载任务并入队，返回任务 id。
     *
     * @param platform 平台标识（[DownloadPlatform]）或来源类型（如 `web_hls`），用于线程数设置与分流
     * @param audioUrl DASH 音轨：下载后与视频合成一个 MP4
     * @param motionUrl 动态照片的视频部分：与静图（[url]）合成一张 JPEG
     * @param saveDir 保存目录；null 用设置里的下载目录
     * @param threads 连接数；0 用该平台 / 主机的设置
     * @param fallbackUrl 备用地址：分片在主地址与备用地址间轮换
     * @param originalUrl 用户给出的原始链接（解析 / 镜像前）
     */
    suspend fun enqueue(
        url: String,
        fileName: String,
        headers: Map<String, String> = emptyMap(),
        size: Long = -1L,
        platform: String = "",
        referer: String = "",
        audioUrl: String = "",
        audioHeaders: Map<String, String> = emptyMap(),
        motionUrl: String = "",
        saveDir: String? = null,
        threads: Int = 0,
        fallbackUrl: String = "",
        originalUrl: String = "",
    ): Long {
        // Values are stored as given, with three changes: the URL is trimmed, a non-positive size
        // becomes -1, and a null saveDir becomes empty. effectiveSaveDir replaces an empty saveDir
        // with the current setting at run time.
        val id = dao.insert(
            DownloadTaskEntity(
                url = url.trim(),
                fileName = fileName,
                saveDir = saveDir.orEmpty(),
                totalSize = if (size > 0) size else -1L,
                headers = headers,
                platform = platform,
                referer = referer,
                threads = threads,
                mergeAudioUrl = audioUrl,
                audioHeaders = audioHeaders,
                motionUrl = motionUrl,
                fallbackUrl = fallbackUrl,
                originalUrl = originalUrl,
            ),
        )
        DownloadDebugLog.record(id, "入队", "$fileName platform=$platform threads=$threads")
        // launchTask returns the Boolean from runs.start, which is ignored here. The id is
        // returned either way.
        launchTask(id)
        return id
    }

    /** 暂停：停止任务（已落盘的分片保留），状态记为 2。 */
    fun pause(id: Long) {
        // The block handed to stop first pauses the engine side. It then runs PauseTask unless the
        // row is gone or has status 3, and finally drops the stats entry.
        runs.stop(id) {
            val task = dao.get(id)
            pauseOnEngine(task)
            if (task != null && task.status != 3) PauseTask(null, this, id).runOperation()
            _stats.update { it - id }
        }
    }

    /** 继续已暂停的任务，从已下载的字节接着下。 */
    fun resume(id: Long) {
        // Nothing offsets are stored for resume. Each path starts from what is on disk: chunk and
        // seg files, the recorded .part, or the engine task.
        launchTask(id)
    }

    /** 重试失败的任务（已下载的部分保留）；等上一次运行完全结束后再开始。 */
    fun retry(id: Long) {
        runs.stop(id) { launchTask(id) }
    }

    /**
     * 删除任务：停止并删除记录与缓存分片；[deleteFiles] 为 true 时同时删除已保存的文件和直写临时文件。
     */
    fun remove(id: Long, deleteFiles: Boolean = true) {
        // Only remove passes terminal = true. Cleanup runs in this order: chunk directory, engine
        // task if one was recorded, files when deleteFiles is set, then the row, stats and debug
        // log.
        runs.stop(id, terminal = true) {
            val task = dao.get(id)
            DownloadCacheMaintenance.deleteChunkDir(id)
            task?.engineTaskId?.takeIf { it.isNotEmpty() }?.let { removeEngineTask(it) }
            if (task != null && deleteFiles) {
                DownloadSaver.deleteDirectPart(task.directPart)
                // Only a non-blank recorded path is deleted. The result of delete is not checked.
                if (task.savePath.isNotBlank()) File(task.savePath).delete()
            }
            dao.delete(id)
            _stats.update { it - id }
            DownloadDebugLog.clear(id)
        }
    }

    /** 重新下载：丢弃已下载的部分与记录的保存路径（已保存的文件保留），从头开始。 */
    fun redownload(task: DownloadTaskEntity) {
        val id = task.id
        runs.stop(id) {
            // If the row disappeared before the stop completed, nothing is reset.
            val current = dao.get(id) ?: return@stop
            current.engineTaskId.takeIf { it.isNotEmpty() }?.let { removeEngineTask(it) }
            DownloadCacheMaintenance.deleteChunkDir(id)
            DownloadSaver.deleteDirectPart(current.directPart)
            // Every resume marker is cleared (chunk plan, direct .part, chunk size, engine id), so
            // the next run plans from scratch.
            dao.update(
                current.copy(
                    status = 0, savePath = "", downloadedSize = 0L, avgSpeed = 0L, chunkPlan = "",
                    directPart = "", directChunkSize = 0L, engineTaskId = "",
                ),
            )
            _stats.update { it - id }
            DownloadDebugLog.record(id, "重新下载", task.fileName)
        }
        // This call is made right after requesting the stop, outside the stop block. retry, by
        // contrast, launches from inside its block.
        launchTask(id)
    }

    /** 调试页：任务在途的分片（按起点排序）；没有分片下载在进行时为空。 */
    fun chunkDebug(taskId: Long): List<ChunkDebug> =
        inflightByTask[taskId].orEmpty().map { (key, c) ->
            val received = c.bytes.get()
            // 抢占采样（5 秒一次）之前按分片开始以来的平均速度。
            val bps = c.lastBps.takeIf { it > 0 } ?: (received * 1000 / c.elapsedMs.coerceAtLeast(1))
            // The fallback is received*1000/elapsedMs. For example, 3 MB in 1500 ms gives 2 MB/s.
            // elapsedMs is raised to 1, so a chunk that has just started does not divide by zero.
            ChunkDebug(key, c.start, c.size, c.worker, received, bps, c.elapsedMs, c.idleMs, c.preemptCount, c.preempt.get())
        }.sortedWith(ChunkStartComparator())

    /** 调试页：掐断分片 [key] 的连接重连，已收的字节续传；分片已不在途时返回 false。 */
    fun forceReconnect(taskId: Long, key: String): Boolean {
        val chunk = inflightByTask[taskId]?.get(key) ?: return false
        // Only the flag is set. preemptCount and lastPreemptAtMs stay unchanged, so manual
        // reconnects neither use up the PREEMPT_MAX budget nor start a cooldown.
        chunk.preempt.set(true)
        DownloadDebugLog.record(taskId, "手动重连", "分片=$key worker#${chunk.worker} 已收=${diagSize(chunk.bytes.get())}")
        return true
    }

    /** 调试页：并发额度、活跃任务、堆内存与分片线程池的快照。 */
    fun resourceDebug(): DownloadResourceDebug {
        val rt = Runtime.getRuntime()
        // Permits in use are the cap minus the available permits; for example, 64 - 50 = 14 Range
        // requests in flight.
        return DownloadResourceDebug(
            INFLIGHT_CAP, INFLIGHT_CAP - inflightLimiter.availablePermits, queue.activeCount,
            rt.totalMemory() - rt.freeMemory(), rt.maxMemory(), chunkPool.poolSize, chunkPool.activeCount, chunkPool.queue.size,
        )
    }

    /** 打开下载目录。 */
    fun showDownloadCenter() {
        DesktopActions.openDirectory(DownloadSaver.resolveSaveDir(downloadDirProvider()).absolutePath)
    }

    // A row with status 3 is never restarted. Any other row is set to 0 while it waits for a queue
    // slot.
    private fun launchTask(id: Long): Boolean = runs.start(id) {
        val task = dao.get(id) ?: return@start
        if (task.status == 3) return@start
        dao.updateStatus(id, 0)
        // CHANGE_MODE：服务器忽略 Range（或直写需降级）时改走整流，只改一次。
        var streamOnly = false
        try {
            attempts.run(
                retries = retryTimesProvider(),
                classify = { e ->
                    when {
                        // STOP ends the attempts for errors a retry would repeat: a rejected
                        // source, an engine failure, low disk space or a full disk.
                        e is SourceRejected || e is EngineTaskFailed || e is DownloadCacheMaintenance.LowDiskSpaceException ||
                            DownloadCacheMaintenance.isDiskFullError(e) -> TaskAttempts.Failure.STOP
                        e is RangeIgnoredException || e is DirectWriteFallbackException -> {
                            streamOnly = true
                            TaskAttempts.Failure.CHANGE_MODE
                        }
                        else -> TaskAttempts.Failure.RETRY
                    }
                },
                beforeRetry = { n, e -> DownloadDebugLog.record(id, "重试", "第 $n 次：${e.message ?: e.javaClass.simpleName}") },
            ) {
                try {
                    runTask(id, streamOnly)
                } finally {
                    // The debug map and tooltip are cleared after every attempt, success or not,
                    // so nothing from a finished attempt stays visible.
                    inflightByTask.remove(id)
                    TrayManager.setTooltip(null)
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps a cancelled run from being marked failed. The row is left as the
            // canceller set it.
            throw e
        } catch (e: Exception) {
            // Reaching this branch means attempts gave up or stopped. The task gets status 4 and
            // loses its stats entry.
            Log.w(TAG, "下载失败 id=$id：${e.message}")
            DownloadDebugLog.record(id, "失败", e.message ?: e.javaClass.simpleName)
            _stats.update { it - id }
            dao.updateStatus(id, 4)
        }
    }

    /** 取得队列名额后的一次下载。 */
    private suspend fun runTask(id: Long, streamOnly: Boolean) {
        // The join is repeated here because enqueue can launch a task before the init block's
        // join. Without it, a new chunk directory could be deleted as leftover.
        startupCleanup.join()
        val task = dao.get(id) ?: return
        // Status 1 is set only after the queue grants a slot; launchTask had set 0.
        dao.updateStatus(id, 1)
        val startedAt = System.currentTimeMillis()
        DownloadDebugLog.record(id, "开始", "streamOnly=$streamOnly ${DownloadDebugLog.environmentSnapshot()}")
        // The first matching case wins. An engine task ignores audio and motion URLs, and an audio
        // URL beats a motion URL or an .m3u8 address.
        val path = when {
            runsOnEngine(task) -> runViaEngine(task)
            task.mergeAudioUrl.isNotBlank() -> runDashMerge(task)
            task.motionUrl.isNotBlank() -> runMotionPhoto(task)
            isHls(task) -> runHls(task)
            else -> runDirect(task, streamOnly)
        }
        // The final size is the saved file's length, not the probed total. It is written as both
        // downloaded and total, so progress reads full.
        val size = File(path).length()
        dao.updateProgress(id, 1, size, size)
        // Average speed uses whole seconds, with a floor of 1. 30 MB in 400 ms counts as 30 MB/s,
        // and 30 MB in 12.9 s counts as 30 MB / 12 s = 2.5 MB/s.
        val seconds = ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(1)
        // The chunk directory is removed only on success. Failed attempts keep it so the next run
        // can resume.
        DownloadCacheMaintenance.deleteChunkDir(id)
        DownloadDebugLog.record(id, "完成", "$path ${diagSize(size)}")
        _stats.update { it - id }
        completeWithAvg(id, path, size / seconds)
        TrayManager.showNotification("下载完成", task.fileName)
    }

    // Query and fragment are cut before the extension test, so a URL ending in list.M3U8?t=1
    // matches. The web_hls platform matches whatever the URL is.
    private fun isHls(task: DownloadTaskEntity): Boolean =
        task.platform == WEB_HLS || task.url.substringBefore('?').substringBefore('#').endsWith(".m3u8", ignoreCase = true)

    // ---------------------------------------------------------------- direct links

    private suspend fun runDirect(task: DownloadTaskEntity, streamOnly: Boolean): String {
        // Headers come from the first source, which is the main URL whenever it is not blank.
        val sources = sourcesOf(task)
        val headers = sources.first().headers
        // A live probe wins. A null probe falls back to the size stored at enqueue, which may be
        // -1.
        val total = downloader.probeSize(task.url, headers) ?: task.totalSize
        // An unknown size, or a mode change forced by launchTask, sends the task to a single
        // stream.
        if (total <= 0 || streamOnly) return runStream(task, total)
        val workers = threadsFor(task).coerceIn(1, RANGE_WORKERS_CAP)
        // Direct write is used only when the matching setting is on. Otherwise the chunked path
        // runs, including for one worker with single direct write off.
        return when {
            workers == 1 && directWriteSingleProvider() -> runDirectSingle(task, total, headers)
            workers > 1 && directWriteMultiProvider() -> runDirectMulti(task, total, workers, headers)
            else -> runChunked(task, total, workers, sources)
        }
    }

    /** 分片下载：主分片池 + 弹性区间，缺失区间补下，按 SHA-256 校验后合并到保存目录。 */
    private suspend fun runChunked(task: DownloadTaskEntity, total: Long, workers: Int, sources: List<DownloadSource>): String {
        val id = task.id
        val chunkDir = chunkDirOf(id).apply { mkdirs() }
        // The stored plan applies only if its total equals the current total. A changed size
        // discards it.
        val stored = task.chunkPlan.takeIf { PLAN_TOTAL.find(it)?.groupValues?.get(1)?.toLongOrNull() == total }
        val chunks: Int
        val main: Int
        if (stored != null) {
            chunks = PLAN_CHUNKS.find(stored)!!.groupValues[1].toInt()
            main = PLAN_MAIN.find(stored)!!.groupValues[1].toInt()
        } else {
            // A new plan makes old chunk files meaningless, so the directory is emptied first.
            chunkDir.listFiles()?.forEach { it.delete() }
            // The plan targets four chunks per worker. It never uses more chunks than whole
            // MIN_ELASTIC_BLOCK units in total, and never fewer than one.
            chunks = (workers * 4L).coerceAtMost((total / ElasticAllocator.MIN_ELASTIC_BLOCK).coerceAtLeast(1)).toInt()
            // real is the count the rounded-up chunk size actually yields. For example, total 10
            // with chunks 6 gives size 2 and real 5.
            val real = ceilDiv(total, ceilDiv(total, chunks.toLong())).toInt()
            // With several workers, a quarter of the chunks is left to the elastic region: real 16
            // gives main 12, so chunks 12 to 15 become elastic. With one worker all chunks are
            // main and the elastic region is empty.
            main = if (workers == 1) real else (real * 3 / 4).coerceAtLeast(1)
            // The plan is persisted before any byte is fetched, so a restart resumes with the same
            // chunk boundaries.
            dao.update(task.copy(status = 1, chunkPlan = "chunks=$chunks total=$total main=$main"))
        }
        val chunkSize = ceilDiv(total, chunks.toLong())
        // The start is capped at total because main*chunkSize can exceed it. For example, total 10
        // with size 3 and main 4 gives 12.
        val elasticStart = minOf(main * chunkSize, total)
        val elastic = ElasticAllocator(total, elasticStart, workers, chunkSize)
        // 续传：弹性区间从已有的连续 seg 文件之后接着分配，不连续的丢弃。
        var cursor = elasticStart
        // Example: elasticStart 1200 with seg files 1200-1399, 1400-1599 and 1700-1800 keeps the
        // first two, deletes the third and resumes allocation at 1600. Kept files may still be
        // short; missingRanges tops them up later.
        segFiles(chunkDir).forEach { (range, file) ->
            if (range.first == cursor && range.last < total) cursor = range.last + 1 else file.delete()
        }
        elastic.skipTo(cursor)
        // Every remaining file counts as already downloaded, partial ones included. The same sum
        // goes to the disk-space check.
        val onDisk = chunkDir.listFiles()?.sumOf { it.length() } ?: 0L
        DownloadCacheMaintenance.checkBeforeDownload(AppContext.cacheDir, File(effectiveSaveDir(task)), total, onDisk)
            ?.let { throw DownloadCacheMaintenance.LowDiskSpaceException(it) }
        DownloadDebugLog.record(id, "分片计划", "chunks=$chunks main=$main size=${diagSize(chunkSize)} workers=$workers 已有=${diagSize(onDisk)}")

        val downloaded = AtomicLong(onDisk)
        val lastPersistAt = AtomicLong(0L)
        // This write is forced so the stored progress matches the disk before any worker starts.
        persistProgressIfDue(id, onDisk, total, true, lastPersistAt)
        _stats.update { it + (id to DownloadStats(chunkCount = workers)) }
        val fallback = AtomicBoolean(false)
        // Main chunks get one slot each by index. Elastic results are keyed by name because their
        // ranges are decided while running.
        val results = arrayOfNulls<ChunkResult>(main)
        val elasticResults = ConcurrentHashMap<String, ChunkResult>()
        val inflight = ConcurrentHashMap<String, InflightChunk>().also { inflightByTask[id] = it }
        val partDigests = ConcurrentHashMap<String, String>()
        val rangeIgnored = AtomicInteger(0)
        val failReason = AtomicReference<String?>(null)
        val taskRef = Ref.ObjectRef<DownloadTaskEntity>().apply { element = task }
        // coroutineScope returns only after every worker started inside it has finished, so the
        // checks below see final results.
        val allOk = coroutineScope {
            DownloadManagerRunTaskAllOk(
                workers, fallback, results, elasticResults, AtomicInteger(0), main, this@DownloadManager, elastic,
                inflight, chunkDir, partDigests, id, rangeIgnored, failReason, chunkSize, total, sources, downloaded,
                SpeedRecorder(), taskRef, lastPersistAt,
            )(this)
        }
        // Only an unsuccessful run can turn into a mode change. Range reports on a run that
        // succeeded are ignored.
        if (!allOk && (fallback.get() || rangeIgnored.get() >= minOf(RANGE_IGNORED_TOLERANCE, main))) {
            throw RangeIgnoredException()
        }
        // Main chunks, seg files and holes that are still short get a second pass. An empty list
        // skips it.
        val missing = missingRanges(chunkDir, main, chunkSize, elasticStart, total)
        if (missing.isNotEmpty()) {
            DownloadDebugLog.record(id, "补下", "${missing.size} 个区间：${failReason.get().orEmpty()}")
            val retried = retryAllChunks(
                missing, workers, inflight, partDigests, id, failReason, sources, chunkSize, downloaded, total,
                Ref.ObjectRef<DownloadTaskEntity?>().apply { element = task },
            )
            // The message is the last recorded worker error, or a generic one.
            if (!retried) throw IOException(failReason.get() ?: "分片下载失败")
        }
        val saveDir = effectiveSaveDir(task)
        // Space is checked again because the merged file is written at full size in the save
        // directory.
        DownloadCacheMaintenance.checkBeforeMerge(File(saveDir), total)
            ?.let { throw DownloadCacheMaintenance.LowDiskSpaceException(it) }
        // Merge order is main chunks by index, then seg files in ChunkFileComparator order.
        val chunkFiles = (0 until main).map { File(chunkDir, "part_$it") } +
            segFiles(chunkDir).map { it.second }.sortedWith(ChunkFileComparator<Any>())
        return coroutineScope {
            // mergeLastPercent starts at -1, so reportMergeProgress publishes the first 0%.
            FinishDownloadSavedPath(
                task.fileName, saveDir, DownloadDebugLog.isEnabled(), id, total, this@DownloadManager, chunkFiles, total,
                Ref.IntRef().apply { element = -1 }, Ref.LongRef(), partDigests,
            )(this)
        }
    }

    /** 未下完的分片与弹性区间（含没有文件的空档）。 */
    private fun missingRanges(chunkDir: File, main: Int, chunkSize: Long, elasticStart: Long, total: Long): List<RetryRange> {
        val missing = ArrayList<RetryRange>()
        // A missing part file reads as length 0, so its whole range is retried under that name.
        for (i in 0 until main) {
            val range = chunkRange(i, chunkSize, total) ?: continue
            val file = File(chunkDir, "part_$i")
            // Range ends are inclusive: 0..4095 needs 4096 bytes.
            if (file.length() < range.last - range.first + 1) missing += RetryRange(range.first, range.last, file)
        }
        var cursor = elasticStart
        for ((range, file) in segFiles(chunkDir)) {
            // A hole between seg files becomes a new range named seg_<start>_<end>.part. segFiles
            // will find it on a later resume.
            if (range.first > cursor) missing += gap(chunkDir, cursor, range.first - 1)
            if (file.length() < range.last - range.first + 1) missing += RetryRange(range.first, range.last, file)
            // maxOf keeps the cursor from moving back when seg ranges overlap.
            cursor = maxOf(cursor, range.last + 1)
        }
        // Example: elasticStart 1200 and total 2000, with seg 1200-1399 full and 1500-1599 half
        // written. This yields gap 1400-1499, retry 1500-1599 and tail gap 1600-1999.
        if (cursor < total) missing += gap(chunkDir, cursor, total - 1)
        return missing
    }

    private fun gap(chunkDir: File, start: Long, end: Long) = RetryRange(start, end, File(chunkDir, "seg_${start}_$end.part"))

    /** 分片目录下的弹性区间文件 `seg_<起>_<止>.part`，按起点排序。 */
    private fun segFiles(chunkDir: File): List<Pair<LongRange, File>> =
        chunkDir.listFiles().orEmpty().mapNotNull { f ->
            val m = SEG_NAME.matchEntire(f.name) ?: return@mapNotNull null
            // Names that do not fully match the seg pattern, such as part_3, are skipped.
            LongRange(m.groupValues[1].toLong(), m.groupValues[2].toLong()) to f
        }.sortedBy { it.first.first }

    /** 大小未知或服务器忽略 Range：单连接整段下载到缓存后保存。 */
    private suspend fun runStream(task: DownloadTaskEntity, total: Long): String {
        val id = task.id
        // The file is deleted first, so a stream never resumes. Every attempt starts at byte 0.
        val file = File(chunkDirOf(id).apply { mkdirs() }, "stream.part").apply { delete() }
        val downloaded = AtomicLong(0L)
        val lastAt = AtomicLong(0L)
        DownloadDebugLog.record(id, "整流下载", "total=$total")
        // With a known total, the callback also updates the tray tooltip. With an unknown total it
        // only rate-limits, counts and persists.
        val ok = downloader.downloadWhole(id, task.url, file, headersOf(task), total) { bytes ->
            if (total > 0) streamDownloadOk(downloaded, id, lastAt, task, bytes) else streamDownloadOk2(downloaded, id, lastAt, bytes)
        }
        if (!ok) throw IOException("整流下载失败（已收 ${diagSize(downloaded.get())}）")
        return DownloadSaver.save(task.fileName, file, effectiveSaveDir(task))
    }

    /** 直写保存目录里的 `.part`：续传时沿用任务记录的临时文件。 */
    private fun directLocation(task: DownloadTaskEntity): DownloadSaver.DirectPartLocation {
        val target = DownloadSaver.targetFile(task.fileName, effectiveSaveDir(task))
        val destDir = target.parentFile
        // A recorded .part is reused only while it still exists as a file. Otherwise a new name is
        // built from the target name plus .part.
        val part = task.directPart.takeIf { it.isNotBlank() && File(it).isFile }?.let(::File)
            ?: DownloadSaver.uniqueFile(destDir.apply { mkdirs() }, target.name + ".part")
        return DownloadSaver.DirectPartLocation(part, destDir, target.name)
    }

    /** 单连接直写：从 `.part` 已有长度续传，完成后改名。 */
    private suspend fun runDirectSingle(task: DownloadTaskEntity, total: Long, headers: Map<String, String>): String {
        val id = task.id
        val loc = directLocation(task)
        val part = loc.partFile
        DownloadCacheMaintenance.checkBeforeDirectDownload(loc.destDir, total)
            ?.let { throw DownloadCacheMaintenance.LowDiskSpaceException(it) }
        // The path is recorded before the transfer, so a later run finds it through directLocation
        // and remove can delete it.
        dao.updateDirect(id, part.absolutePath, total)
        // The resume point is the number of bytes already in the .part, capped at total.
        val existing = part.length().coerceAtMost(total)
        DownloadDebugLog.record(id, "单连接直写", "${part.name} 已有=${diagSize(existing)}")
        if (existing < total) {
            val downloaded = AtomicLong(existing)
            // The channel is opened without truncation, so existing bytes stay. The transfer
            // covers existing..total-1 inclusive.
            val result = FileChannel.open(part.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                downloader.downloadRangeToChannel(
                    id, task.url, existing, total - 1, channel, headers,
                    onBytes = DirectSingleProgress(this, downloaded, total, id, AtomicLong(0L), task)::invoke,
                )
            }
            when (result) {
                ChunkResult.RANGE_IGNORED -> throw DirectWriteFallbackException("服务器忽略 Range，直写改为整流下载")
                ChunkResult.FAILED -> throw IOException("直写下载失败")
                ChunkResult.OK -> Unit
            }
        }
        // This exact-length check means a short transfer reported as OK still goes back to
        // launchTask as a retryable error.
        if (part.length() != total) throw IOException("直写文件大小不符：期望 $total 字节，实际 ${part.length()} 字节")
        val path = commitDirectSinglePath(part, loc.destDir, loc.finalName)
        // The record is cleared after commit, so the row no longer points at a .part that has been
        // renamed away.
        dao.updateDirect(id, "", 0)
        return path
    }

    /** 多连接直写：按计划分块写入同一个 `.part`，逐块哈希记入进度清单，续传时先校验已完成的块。 */
    private suspend fun runDirectMulti(task: DownloadTaskEntity, total: Long, workers: Int, headers: Map<String, String>): String {
        val id = task.id
        val loc = directLocation(task)
        val part = loc.partFile
        DownloadCacheMaintenance.checkBeforeDirectDownload(loc.destDir, total)
            ?.let { throw DownloadCacheMaintenance.LowDiskSpaceException(it) }
        // A manifest plan counts only if its total matches and the .part already has exactly total
        // bytes.
        val existing = ExistingPlanReader(part)()?.takeIf { it.total == total && part.length() == total }
        val plan = existing ?: run {
            // Four chunks per worker, with a floor of MIN_ELASTIC_BLOCK. For example, 100 MiB with
            // 4 workers gives 16 chunks of 6.25 MiB, if the floor is below that size.
            val chunkSize = ceilDiv(total, workers * 4L).coerceAtLeast(ElasticAllocator.MIN_ELASTIC_BLOCK)
            DirectPartManifest.Plan(total, ceilDiv(total, chunkSize).toInt(), chunkSize).also { plan ->
                RandomAccessFile(part, "rw").use { it.setLength(total) }
                DownloadSaver.directDoneFile(part).delete()
                DirectPartManifest.writePlan(part, plan)
            }
        }
        // Unlike single mode, the third value stored here is the chunk size, not the total.
        dao.updateDirect(id, part.absolutePath, plan.chunkSize)
        val valid = ConcurrentHashMap<Int, String>()
        if (existing != null) {
            // Only a reused plan is verified. A new plan starts with no valid chunks.
            verifyDirectParts(part, plan.chunkCount, plan.chunkSize, total, valid, AtomicLong(0L), id, workers)
        }
        // chunkRange keeps the shorter last chunk from being overcounted.
        val done = valid.keys.sumOf { idx -> chunkRange(idx, plan.chunkSize, total)?.let { it.last - it.first + 1 } ?: 0L }
        DownloadDebugLog.record(id, "多连接直写", "${part.name} chunks=${plan.chunkCount} 已校验=${valid.size}")
        val downloaded = AtomicLong(done)
        _stats.update { it + (id to DownloadStats(chunkCount = workers)) }
        val failure = AtomicReference<ChunkResult?>(null)
        // The channel is opened with WRITE only, since the .part already exists, either
        // preallocated above or reused.
        FileChannel.open(part.toPath(), StandardOpenOption.WRITE).use { channel ->
            DirectMultiChunkWorkers(
                this, AtomicInteger(0), plan.chunkCount, valid, plan.chunkSize, total, part, id, task, channel,
                headers, downloaded, workers, failure,
            )()
        }
        // null means no worker recorded a failure.
        when (failure.get()) {
            ChunkResult.RANGE_IGNORED -> throw DirectWriteFallbackException("服务器忽略 Range，直写改为整流下载")
            ChunkResult.FAILED -> throw IOException("直写分片下载失败（已完成的分片保留可续传）")
            else -> Unit
        }
        // A final verification pass runs before the .part is committed under its final name.
        DirectMultiVerifier(this, plan.chunkCount, plan.chunkSize, total, valid, part, id, workers)()
        val path = SavedPathCommitter(loc.destDir, loc, part)()
        dao.updateDirect(id, "", 0)
        return path
    }

    // ---------------------------------------------------------------- DASH / motion photo / HLS

    /** DASH：视频轨与音轨并行下载，再不转码合成一个 MP4。 */
    private suspend fun runDashMerge(task: DownloadTaskEntity): String {
        val id = task.id
        val dir = chunkDirOf(id).apply { mkdirs() }
        // Both track files are deleted on every run, so a retry downloads both tracks from the
        // start.
        val videoFile = File(dir, "video.m4s").apply { delete() }
        val audioFile = File(dir, "audio.m4s").apply { delete() }
        val headers = headersOf(task)
        // The audio track uses its own headers when given, and the video headers otherwise.
        val audioHeaders = task.audioHeaders.ifEmpty { headers }
        val videoTotal = downloader.probeSize(task.url, headers) ?: -1L
        val audioTotal = downloader.probeSize(task.mergeAudioUrl, audioHeaders) ?: -1L
        // The total is known only when both probes return a size. Otherwise it is 0 and progress
        // shows raw bytes.
        val total = if (videoTotal > 0 && audioTotal > 0) videoTotal + audioTotal else 0L
        // Example: video 3 MiB and audio 1 MiB gives false, so both tracks use one connection
        // each.
        val parallel = maxOf(videoTotal, audioTotal) >= PARALLEL_MIN_BYTES
        val workers = threadsFor(task).coerceIn(1, DASH_WORKERS_CAP)
        DownloadDebugLog.record(id, "DASH", "video=${diagSize(videoTotal)} audio=${diagSize(audioTotal)} parallel=$parallel")
        val (videoOk, audioOk) = DashMergeTracks(
            this, id, task, videoFile, headers, videoTotal, parallel, workers, AtomicLong(0L), total, AtomicLong(0L),
            SpeedRecorder(), audioFile, audioHeaders, audioTotal,
        ).run()
        if (!videoOk || !audioOk) throw IOException("DASH 分轨下载失败（视频=$videoOk 音频=$audioOk）")
        // The merged output is named by task id in mergeDir. Any file left by an earlier attempt
        // is deleted.
        val merged = File(AppContext.mergeDir.apply { mkdirs() }, "$id.mp4").apply { delete() }
        val muxRatio = AtomicLong(0L)
        // The mux ratio, a value from 0 to 1, is stored in thousandths: 0.5 becomes 500.
        val muxed = DashMergeMuxOk(total, muxRatio, this, id, AtomicLong(0L), videoFile, audioFile, merged) { ratio ->
            muxRatio.set((ratio * 1000).toLong())
        }.run()
        if (!muxed) throw IOException("音视频合轨失败")
        return DashMergeSavePath(task, merged, this).run()
    }

    /** 动态照片：静图与视频分别下载，视频先尽量重封装为标准 MP4，再拼成一张带 XMP 的 JPEG。 */
    private suspend fun runMotionPhoto(task: DownloadTaskEntity): String {
        val id = task.id
        val dir = chunkDirOf(id).apply { mkdirs() }
        val stillFile = File(dir, "still.jpg")
        val motionFile = File(dir, "motion.mp4")
        val headers = headersOf(task)
        val stillTotal = downloader.probeSize(task.url, headers) ?: -1L
        val motionTotal = downloader.probeSize(task.motionUrl, headers) ?: -1L
        // Progress has a total only when both parts were probed successfully.
        val total = if (stillTotal > 0 && motionTotal > 0) stillTotal + motionTotal else 0L
        val downloaded = AtomicLong(0L)
        val lastAt = AtomicLong(0L)
        // The still image downloads first and the video after it, one connection each. An unknown
        // size requests 0..Long.MAX_VALUE.
        val stillOk = downloader.downloadChunk(
            id, task.url, 0, if (stillTotal > 0) stillTotal - 1 else Long.MAX_VALUE, stillFile, headers,
            onBytes = StillProgressReporter(this, downloaded, id, total, lastAt, task)::runOperation,
        ) == ChunkResult.OK
        val motionOk = downloader.downloadChunk(
            id, task.motionUrl, 0, if (motionTotal > 0) motionTotal - 1 else Long.MAX_VALUE, motionFile, headers,
            onBytes = MotionProgressReporter(this, downloaded, id, total, lastAt, task)::runOperation,
        ) == ChunkResult.OK
        if (!stillOk || !motionOk) throw IOException("动态照片下载失败（静图=$stillOk 视频=$motionOk）")
        val remuxed = File(dir, "motion_remux.mp4")
        // The original video is used whenever remuxing reports false.
        val motionInput = if (MotionInputRemuxer(motionFile, remuxed).runOperation()) remuxed else motionFile
        val out = File(AppContext.mergeDir.apply { mkdirs() }, "$id.jpg")
        if (!MotionPhotoComposer(stillFile, motionInput, out).runOperation()) throw IOException("动态照片合成失败")
        return MotionPhotoSaver(task, out, this).runOperation()
    }

    /** HLS：逐分片下载拼成一个文件；网页 HLS 能重封装时保存为 .mp4。 */
    private suspend fun runHls(task: DownloadTaskEntity): String = coroutineScope {
        val id = task.id
        val webVideo = task.platform == WEB_HLS
        val downloaded = AtomicLong(0L)
        val lastAt = AtomicLong(0L)
        // Segment progress is merged into the existing stats entry, so speed and other fields are
        // kept.
        val onSegments: (Float) -> Unit = { p ->
            _stats.update { it + (id to (it[id] ?: DownloadStats()).copy(segmentProgress = p)) }
        }
        // Direct write applies only to HLS that is not web_hls. Web HLS always goes through the
        // cache so it can be remuxed.
        if (directWriteSingleProvider() && !webVideo) {
            val loc = directLocation(task)
            dao.updateDirect(id, loc.partFile.absolutePath, 0)
            val step = HlsDownloadDirectProgressStep(this@DownloadManager, downloaded, id, lastAt, task)
            HlsDownloader.download(task.url, headersOf(task), loc.partFile, { step(it) }, onSegments)
            val path = HlsDownloadDirectSavedPath(loc.partFile, loc, loc.finalName, this@DownloadManager, task).invoke()
            dao.updateDirect(id, "", 0)
            return@coroutineScope path
        }
        val hlsFile = File(chunkDirOf(id).apply { mkdirs() }, "hls.ts")
        val step = HlsDownloadProgressStep(this@DownloadManager, downloaded, id, lastAt, task)
        HlsDownloader.download(task.url, headersOf(task), hlsFile, { step(it) }, onSegments)
        val mp4 = File(AppContext.mergeDir.apply { mkdirs() }, "$id.mp4")
        // Short-circuit: the remux runs only for web HLS. Other streams, or a failed remux, keep
        // the .ts file.
        val converted = webVideo && FfmpegMuxer.remuxToMp4(hlsFile, mp4)
        HlsDownloadSavedPath(converted, task, mp4, hlsFile, this@DownloadManager)(this)
    }

    /**
     * 下载一条 DASH 轨到 [file]：不足 [PARALLEL_MIN_BYTES] 或不要求并行时单连接（可续传），
     * 否则按区间多连接写入同一文件；服务器忽略 Range 时退回单连接。
     */
    internal suspend fun downloadDashTrack(
        id: Long,
        url: String,
        file: File,
        headers: Map<String, String>,
        size: Long,
        parallel: Boolean,
        workers: Int,
        onBytes: suspend (Long) -> Unit,
    ): Boolean {
        // All three conditions must hold. A size of -1 fails the size test and goes straight to
        // one connection.
        if (parallel && size >= PARALLEL_MIN_BYTES && workers > 1) {
            // Example: 10 MiB gives 5 ranges of 2 MiB each, and perChunk is then 2 MiB.
            val chunkCount = ceilDiv(size, DASH_CHUNK_MIN).coerceAtMost(DASH_MAX_CHUNKS.toLong()).toInt()
            val perChunk = ceilDiv(size, chunkCount.toLong())
            val rangeIgnored = AtomicInteger(0)
            val failed = AtomicInteger(0)
            RandomAccessFile(file, "rw").use { raf ->
                raf.setLength(size)
                coroutineScope {
                    // The worker count is capped at the number of ranges.
                    downloadTrackByRangesBlock(
                        workers.coerceAtMost(chunkCount), ConcurrentHashMap(), this@DownloadManager, id, AtomicLong(0L),
                        System.currentTimeMillis(), rangeIgnored, AtomicInteger(0), chunkCount, perChunk, size, failed,
                        AtomicInteger(0), raf.channel, url, headers, onBytes,
                    )
                }
            }
            // With no ignored Range, the result stands: success only if no range failed. Otherwise
            // the partly written file is deleted and the track is fetched again as one stream.
            if (rangeIgnored.get() == 0) return failed.get() == 0
            Log.w(TAG, "dash track $id 服务器忽略 Range，改单连接")
            file.delete()
        }
        // An unknown size requests 0..Long.MAX_VALUE.
        val end = if (size > 0) size - 1 else Long.MAX_VALUE
        return downloader.downloadChunk(id, url, 0, end, file, headers, onBytes = onBytes) == ChunkResult.OK
    }

    /** DASH 两轨共用的进度：下载占 0–90%，合轨占最后 10%（[MuxProgressTicker]）。 */
    internal suspend fun dashMergeDownloadReportProgress(
        downloaded: AtomicLong,
        id: Long,
        total: Long,
        lastAt: AtomicLong,
        speedRecorder: SpeedRecorder,
        task: DownloadTaskEntity,
        workers: Int,
        bytes: Long,
    ) {
        // Waiting for tokens before counting lets the shared limiter pace both tracks together.
        speedLimiter.awaitAllow(bytes)
        val current = downloaded.addAndGet(bytes)
        // A cancelled task still counts its bytes but stops before writing stats or progress.
        if (!isTaskActive()) return
        speedRecorder.onBytes(current)?.let { speed ->
            val remain = if (speed > 0 && total > 0) (total - current).coerceAtLeast(0) * 1000 / speed else -1L
            _stats.update { it + (id to DownloadStats(speed, remain, workers)) }
        }
        // The download shows 90% of real progress. 100 MB of 200 MB is stored as 90 MB, which
        // reads 45%; the last tenth is left for muxing.
        val shown = if (total > 0) minOf(current, total) * 9 / 10 else current
        persistProgressIfDue(id, shown, total, false, lastAt)
        notifyProgress(id, task.fileName, shown, total)
    }

    /** 动态照片两部分共用的进度。 */
    internal suspend fun reportProgress(
        downloaded: AtomicLong,
        id: Long,
        total: Long,
        lastUpdateMs: AtomicLong,
        state: DownloadTaskEntity,
        delta: Long,
    ) {
        // As in the DASH variant, bytes are counted only after the limiter lets them through.
        speedLimiter.awaitAllow(delta)
        val current = downloaded.addAndGet(delta)
        if (!isTaskActive()) return
        // The value is capped at total, so an overshoot never shows above 100%.
        val shown = if (total > 0) minOf(current, total) else current
        persistProgressIfDue(id, shown, total, false, lastUpdateMs)
        notifyProgress(id, state.fileName, shown, total)
    }

    // ---------------------------------------------------------------- shared helpers

    /** 任务的分片缓存目录（[DownloadCacheMaintenance] 按目录名识别任务）。 */
    internal fun chunkDirOf(id: Long): File = File(AppContext.downloadTmpDir, "$id")

    // A blank task directory falls back to the setting, read on every call.
    internal fun effectiveSaveDir(task: DownloadTaskEntity): String = task.saveDir.ifBlank { downloadDirProvider() }

    /** 连接数设置：按平台标识，没有时按主机。 */
    internal fun threadProvider(platform: String): Int = maxConnectionsProvider(platform)

    // A positive thread count on the task wins. Otherwise the setting is looked up by platform, or
    // by host when the platform is blank.
    private fun threadsFor(task: DownloadTaskEntity): Int =
        task.threads.takeIf { it > 0 } ?: threadProvider(task.platform.ifBlank { hostOf(task.url) })

    // A parse failure or a URI without a host gives an empty key.
    private fun hostOf(url: String): String = runCatching { java.net.URI(url).host }.getOrNull().orEmpty()

    // Referer is added only when the task has one and no Referer header exists in any letter case.
    // An existing header wins.
    internal fun headersOf(task: DownloadTaskEntity): Map<String, String> =
        if (task.referer.isBlank() || task.headers.keys.any { it.equals("Referer", ignoreCase = true) }) task.headers
        else task.headers + ("Referer" to task.referer)

    /** 主地址加备用地址（分片在两者间轮换）。 */
    private fun sourcesOf(task: DownloadTaskEntity): List<DownloadSource> {
        val headers = headersOf(task)
        // Blank entries are dropped and duplicates merged, so a fallback equal to the main URL
        // leaves one source.
        return listOf(task.url, task.fallbackUrl).filter { it.isNotBlank() }.distinct().map { DownloadSource(it, headers) }
    }

    /** 当前协程（任务）是否仍在运行；暂停 / 删除后为 false。 */
    internal suspend fun isTaskActive(): Boolean = currentCoroutineContext().isActive

    /** 按间隔写进度（[force] 时立即写）。 */
    internal suspend fun persistProgressIfDue(id: Long, downloaded: Long, total: Long, force: Boolean, lastAt: AtomicLong) {
        val now = System.currentTimeMillis()
        val last = lastAt.get()
        // Non-forced writes within 500 ms of the last one are skipped.
        if (!force && now - last < PERSIST_INTERVAL_MS) return
        // When several workers pass the time test together, only the compareAndSet winner writes.
        // A forced call writes even if it loses.
        if (!lastAt.compareAndSet(last, now) && !force) return
        // Every progress write also sets status 1.
        dao.updateProgress(id, 1, downloaded, total)
    }

    /**
     * 进度通知（至多每秒一次）：托盘图标的提示文字显示正在下载的文件与进度，开启「显示速度」时带上速度；
     * 开启「下载时保持唤醒」时在 Windows 上重置系统的睡眠计时。任务完成时由托盘提示一次。
     */
    internal fun notifyProgress(id: Long, fileName: String, downloaded: Long, total: Long) {
        val now = System.currentTimeMillis()
        val last = lastNotifyAt.get()
        // The throttle and compareAndSet match persistProgressIfDue, but the timestamp is shared
        // across all tasks.
        if (now - last < NOTIFY_INTERVAL_MS || !lastNotifyAt.compareAndSet(last, now)) return
        // ES_SYSTEM_REQUIRED without ES_CONTINUOUS resets the system idle timer once per call, so
        // it repeats with each notification.
        if (keepAwakeProvider() && Platform.isWindows()) Kernel32.INSTANCE.SetThreadExecutionState(WinBase.ES_SYSTEM_REQUIRED)
        // The percent is integer: 50 of 200 bytes gives 25%. An unknown total shows the byte count
        // instead.
        val progress = if (total > 0) "${downloaded * 100 / total}%" else diagSize(downloaded)
        val speed = _stats.value[id]?.speed?.takeIf { it > 0 && showSpeedProvider() }?.let { " · ${diagSize(it)}/s" }.orEmpty()
        TrayManager.setTooltip("$fileName $progress$speed")
    }

    // Negative sizes, such as -1 for unknown, display as 未知.
    internal fun diagSize(bytes: Long): String = if (bytes < 0) "未知" else DownloadCacheMaintenance.formatBytes(bytes)

    /** 已喂入 [file] 现有内容的 SHA-256（续传从 `file.length()` 接着算）；读取失败时 null。 */
    internal fun newPartDigest(file: File): MessageDigest? = runCatching {
        // Existing bytes are hashed first, so a resumed chunk's digest continues from the end of
        // the file. Any read error gives null.
        MessageDigest.getInstance("SHA-256").also { md ->
            if (file.isFile) file.inputStream().use { input ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
        }
    }.getOrNull()

    /** 第 [idx] 块的字节区间（含两端），越界时 null。 */
    internal fun chunkRange(idx: Int, chunkSize: Long, total: Long): LongRange? {
        // Example: with chunkSize 3 and total 10, index 3 gives 9..9. Index 4 would start at 12
        // and returns null, as does any negative index.
        val start = idx * chunkSize
        if (idx < 0 || start >= total) return null
        return LongRange(start, minOf(start + chunkSize, total) - 1)
    }

    /** 采样在途分片的速度与活动时间。 */
    internal fun sampleInflightChunks(inflight: Map<String, InflightChunk>) {
        // One timestamp is used for every chunk in this pass.
        val now = System.currentTimeMillis()
        for (chunk in inflight.values) {
            val bytes = chunk.bytes.get()
            val delta = bytes - chunk.lastBytes
            val dt = now - chunk.lastAtMs
            // Speed is bytes per second since the previous sample: 1 MB over 500 ms gives 2 MB/s.
            // A zero dt keeps the old value.
            if (dt > 0) chunk.lastBps = delta * 1000 / dt
            // Activity time moves only when bytes arrived, so a stalled chunk's idle time keeps
            // growing.
            if (delta > 0) chunk.lastActivityAtMs = now
            chunk.lastBytes = bytes
            chunk.lastAtMs = now
        }
    }

    /**
     * 抢占慢分片：比平均每连接速度慢得多、剩余不少于 [PREEMPT_MIN_REMAIN] 的分片掐断连接换一条重连
     * （续传已写的字节）。每个分片最多 [PREEMPT_MAX] 次、间隔 [PREEMPT_COOLDOWN_MS]，每轮最多
     * [PREEMPT_PER_TICK] 个；收尾阶段（在途不多于 [PREEMPT_ENDGAME_INFLIGHT]）放宽速度门槛。
     */
    internal fun preemptSlowChunks(
        trackId: Long,
        totalBytes: Long,
        elapsedMs: Long,
        activeWorkers: Int,
        inflight: Map<String, InflightChunk>,
    ) {
        // Nothing is preempted in the first 5 s of a track, or when nothing is in flight.
        if (elapsedMs < PREEMPT_TICK_MS || inflight.isEmpty()) return
        // Example: 40 MB in 10 s over 4 workers gives 1 MB/s each. A worker count of 0 is treated
        // as 1.
        val perWorkerBps = totalBytes * 1000 / elapsedMs / activeWorkers.coerceAtLeast(1)
        if (perWorkerBps <= 0) return
        val now = System.currentTimeMillis()
        val endgame = inflight.size <= PREEMPT_ENDGAME_INFLIGHT
        inflight.entries
            .filter { (_, c) ->
                val minAge = if (endgame) PREEMPT_ENDGAME_MIN_AGE_MS else PREEMPT_TICK_MS
                // Normally a chunk must be at least 5 s old and below a quarter of the average
                // (256 KB/s in the example). In the endgame it must be 3 s old and below half (512
                // KB/s).
                val threshold = if (endgame) perWorkerBps / 2 else perWorkerBps / 4
                // Excluded are chunks already flagged, out of budget, in cooldown, or with less
                // than 128 KiB left.
                !c.preempt.get() && c.preemptCount < PREEMPT_MAX && c.elapsedMs >= minAge &&
                    now - c.lastPreemptAtMs >= PREEMPT_COOLDOWN_MS &&
                    c.size - c.bytes.get() >= PREEMPT_MIN_REMAIN && c.lastBps < threshold
            }
            .sortedWith(LastBpsComparator())
            .take(PREEMPT_PER_TICK)
            .forEach { (key, c) ->
                c.preempt.set(true)
                // The count rises only here. The flag itself is the only signal sent; nothing is
                // cancelled in this method.
                c.preemptCount++
                c.lastPreemptAtMs = now
                DownloadDebugLog.record(
                    trackId, "抢占",
                    "分片=$key worker#${c.worker} 速度=${diagSize(c.lastBps)}/s 平均=${diagSize(perWorkerBps)}/s " +
                        "已收=${diagSize(c.bytes.get())}/${diagSize(c.size)}",
                )
            }
    }

    /** 每个统计窗口（1 秒）给出一次速度（字节 / 秒），窗口内返回 null。 */
    class SpeedRecorder {
        /**
         * -1 means no baseline has been taken yet.
         */
        private var lastBytes = -1L
        private var lastAt = 0L

        /**
         * Synchronized because the workers of one track share a single recorder.
         */
        @Synchronized
        fun onBytes(current: Long): Long? {
            val now = System.currentTimeMillis()
            // The first call only records the baseline.
            if (lastBytes < 0) {
                lastBytes = current
                lastAt = now
                return null
            }
            if (now - lastAt < 1000) return null
            // Example: 5 MB over 1250 ms gives 4 MB/s. A counter that went down gives 0.
            val speed = (current - lastBytes).coerceAtLeast(0) * 1000 / (now - lastAt)
            lastBytes = current
            lastAt = now
            return speed
        }
    }

    /** 全局限速（令牌桶，容量一秒的量）；限速值每次读取，0 表示不限。 */
    class SpeedLimiter(private val limitProvider: () -> Long) {
        private var tokens = 0.0
        private var lastNanos = System.nanoTime()

        suspend fun awaitAllow(bytes: Long) {
            val limit = limitProvider()
            // A limit of zero or less returns at once and leaves the bucket untouched.
            if (limit <= 0) return
            val waitMs = synchronized(this) {
                val now = System.nanoTime()
                // The refill is capped at one second's worth of the limit.
                tokens = minOf(limit.toDouble(), tokens + (now - lastNanos) / 1e9 * limit)
                lastNanos = now
                // A deficit is carried over, so later callers pay it off first.
                tokens -= bytes
                // Example: limit 1 MB/s with an empty bucket and a 256 KB request leaves tokens at
                // -256 KB, which means a 250 ms wait.
                if (tokens >= 0) 0L else (-tokens * 1000 / limit).toLong()
            }
            // The delay happens outside the lock, so other coroutines can take tokens meanwhile.
            if (waitMs > 0) delay(waitMs)
        }
    }

    companion object {
        private val SEG_NAME = Regex("""seg_(\d+)_(\d+)\.part""")

        /**
         * The pool has 64 threads, matching INFLIGHT_CAP, with an unbounded queue. Daemon threads
         * do not hold the JVM open. The core timeout lets the pool shrink to zero after 30 s idle.
         */
        private val chunkPool = ThreadPoolExecutor(
            INFLIGHT_CAP, INFLIGHT_CAP, 30, TimeUnit.SECONDS, LinkedBlockingQueue(),
        ) { r -> Thread(r, "yunx-chunk-io").apply { isDaemon = true } }.apply { allowCoreThreadTimeOut(true) }

        /** 分片读写用的线程池。 */
        internal val chunkIoDispatcher: CoroutineDispatcher = chunkPool.asCoroutineDispatcher()

        /**
         * For positive b only: ceilDiv(10, 3) = 4.
         */
        private fun ceilDiv(a: Long, b: Long): Long = (a + b - 1) / b

        /** 按分片序号在主 / 备用地址间轮换。 */
        internal fun sourceOf(sources: List<DownloadSource>, chunkSize: Long, start: Long): DownloadSource =
            sources[((start / chunkSize.coerceAtLeast(1)) % sources.size).toInt()]

        /** 补下区间的字节回调。 */
        internal fun chunkBlock(
            manager: DownloadManager,
            diag: InflightChunk,
            downloaded: AtomicLong,
            total: Long?,
            id: Long,
            task: Ref.ObjectRef<DownloadTaskEntity?>,
        ): suspend (Long) -> Unit {
            // requireNotNull throws IllegalArgumentException if the row or total is null. The row
            // is read once, so later changes to task.element do not reach the callback.
            val current = Ref.ObjectRef<DownloadTaskEntity>().apply { element = requireNotNull(task.element) }
            val size = requireNotNull(total)
            return { bytes -> manager.reportChunkProgress(diag, downloaded, size, id, current, bytes) }
        }

        /** 合并进度：整数百分比变化时写入 `stats[id].mergePercent`。 */
        internal fun reportMergeProgress(
            mergeTotal: Long,
            mergeLastPercent: Ref.IntRef,
            mergeLastAtMs: Ref.LongRef,
            manager: DownloadManager,
            id: Long,
            writtenSoFar: Long,
        ) {
            // Example: with mergeTotal 100 MB, 1 MB written gives 1. An unknown total stays at 0,
            // and results are clamped to 0..100.
            val pct = if (mergeTotal > 0) (writtenSoFar * 100 / mergeTotal).toInt().coerceIn(0, 100) else 0
            // Stats change only when the whole percent moves, so one merge makes at most 101
            // updates.
            if (pct == mergeLastPercent.element) return
            mergeLastPercent.element = pct
            mergeLastAtMs.element = System.currentTimeMillis()
            manager._stats.update { it + (id to (it[id] ?: DownloadStats()).copy(mergePercent = pct)) }
        }
    }
}
