/*
 * Finds, downloads and manages ffplay and ffmpeg executables on Windows, builds ffplay command
 * lines, and tracks the ffplay processes that get launched. locate and locateFfmpeg cache their
 * result, a miss included, until forceRefresh, a download or uninstall replaces it. download walks
 * candidateUrls, and for each one tries a ranged parallel download and then a single-stream
 * download into a temporary zip, unpacks the bin executables and DLLs into installDir, and fills
 * both caches. Every HTTP call is kept in a CallRegistry, so coroutine cancellation can abort
 * OkHttp calls that are blocked. Registered processes are force-killed by a shutdown hook that is
 * installed once.
 */
package com.eldeza.app.data.preview

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.eldeza.app.AppContext
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.Log
import com.eldeza.app.util.WindowsTitleBar
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 定位、下载与管理 ffplay / ffmpeg。
 *
 * 查找顺序：私有安装目录 → PATH → 常见安装目录。
 * 也可从 GitHub 镜像 / GitHub / gyan.dev 下载官方 essentials 压缩包并解压到私有目录。
 */
object FfplayManager {

    private const val TAG = "YunX-Ffplay"
    private const val EXE_NAME = "ffplay.exe"
    private const val FFMPEG_EXE = "ffmpeg.exe"
    private const val OFFSCREEN_X = "-32000"
    private const val OFFSCREEN_Y = "-32000"
    /**
     * Upper bound on parallel range requests; downloadParallel lowers it to the file size when the
     * file has fewer bytes than this.
     */
    private const val DOWNLOAD_CONNECTIONS = 8

    /** 系统常见安装目录（PATH 之外的兜底）。 */
    private val commonDirs: List<File> = buildList {
        // Order matters: resolveExe returns the first directory in this list that holds the
        // executable, and environment variables that are unset are skipped.
        System.getenv("ProgramFiles")?.let { add(File(it, "ffmpeg/bin")) }
        System.getenv("ProgramFiles(x86)")?.let { add(File(it, "ffmpeg/bin")) }
        System.getenv("LOCALAPPDATA")?.let {
            add(File(it, "Microsoft/WinGet/Links"))
            add(File(it, "Programs/ffmpeg/bin"))
        }
        add(File("C:/ffmpeg/bin"))
    }

    /**
     * A separate checked flag is needed because cached == null is a valid remembered result ("not
     * found"), which must not trigger a rescan on every call.
     */
    @Volatile private var cached: File? = null
    @Volatile private var checked = false
    @Volatile private var cachedFfmpeg: File? = null
    @Volatile private var checkedFfmpeg = false

    fun isWindows(): Boolean = WindowsTitleBar.isWindows()

    /**
     * 定位 ffplay.exe（私有安装 → PATH → 常见安装目录）。首次定位后缓存，切换视频不必每次扫一遍盘。
     * 手动换了 ffmpeg 后用 [locate]（forceRefresh=true）强制重查。
     */
    @Synchronized
    fun locate(forceRefresh: Boolean = false): File? {
        // On other platforms this returns null without touching the cache.
        if (!isWindows()) return null
        if (!forceRefresh && checked) return cached
        return resolveExe(EXE_NAME, privateExe).also { cached = it; checked = true }
    }

    @Synchronized
    fun locateFfmpeg(forceRefresh: Boolean = false): File? {
        if (!isWindows()) return null
        if (!forceRefresh && checkedFfmpeg) return cachedFfmpeg
        return resolveExe(FFMPEG_EXE, getPrivateFfmpegExe()).also { cachedFfmpeg = it; checkedFfmpeg = true }
    }

    /** 当前 ffplay 的绝对路径，未找到时为 null。 */
    fun currentPath(): String? = locate()?.absolutePath

    /**
     * The private file wins over PATH, and PATH wins over commonDirs. PATH entries are trimmed,
     * and empty ones are dropped before File(entry, name) is tested.
     */
    private fun resolveExe(name: String, privateFile: File): File? {
        // 私有安装
        privateFile.takeIf { it.isFile }?.let { return it }
        // PATH
        System.getenv("PATH")?.split(File.pathSeparatorChar)
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.map { File(it, name) }
            ?.firstOrNull { it.isFile }
            ?.let { return it }
        // 常见目录
        commonDirs.map { File(it, name) }.firstOrNull { it.isFile }?.let { return it }
        return null
    }

    /**
     * 下载官方 essentials 构建，解压出 ffplay.exe 与 ffmpeg.exe，并通过 [onProgress] 报告进度。
     * 依次尝试各下载源，全部失败时返回最后一个错误。
     */
    suspend fun download(
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): Result<File> {
        if (!isWindows()) return Result.failure(IOException("仅支持 Windows"))
        return withContext(Dispatchers.IO) {
            val registry = CallRegistry()
            // This child waits until the surrounding coroutine is cancelled, then cancels every
            // registered OkHttp call so that blocking execute() or read() calls return.
            // withContext waits for its children, so this job must be cancelled in the finally
            // block or download would never return.
            val watchJob = launch { try { awaitCancellation() } finally { registry.cancelAll() } }
            try {
                val client = HttpClients.downloadClient()
                var lastError: Throwable? = null
                // Sources are tried strictly in order. The first success returns at once, and a
                // failure only moves on to the next URL.
                for (url in candidateUrls()) {
                    try {
                        val zip = downloadWithFallback(client, registry, url, onProgress)
                        // The returned value is the extracted private ffplay.exe, not the zip, so
                        // it becomes the ffplay cache. The ffmpeg cache is set to the private
                        // ffmpeg.exe only if the archive held one, and otherwise to null.
                        cached = zip; checked = true
                        cachedFfmpeg = getPrivateFfmpegExe().takeIf { it.isFile }
                        checkedFfmpeg = true
                        Log.i(TAG, "ffmpeg 下载完成: ${zip.absolutePath}")
                        return@withContext Result.success(zip)
                    } catch (t: Throwable) {
                        // Cancellation is rethrown. ensureActive also turns an IOException caused
                        // by a cancelled call into a cancellation instead of trying the next
                        // source.
                        if (t is kotlinx.coroutines.CancellationException) throw t
                        ensureActive()
                        lastError = t
                        Log.w(TAG, "从 $url 获取 ffmpeg 失败: ${t.message}")
                    }
                }
                // lastError is null only when candidateUrls is empty.
                Result.failure(lastError ?: IOException("ffmpeg 下载失败"))
            } finally {
                watchJob.cancel()
            }
        }
    }

    /**
     * 优先用多连接分片并行下载；
     * 若服务器不支持 Range 或分片过程失败，则回退到单连接流式下载。
     * 下载后解压，临时压缩包总会删除。
     */
    private suspend fun downloadWithFallback(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        onProgress: (Long, Long) -> Unit,
    ): File {
        // A timestamped name keeps overlapping downloads from sharing one temporary file.
        val zip = File(AppContext.cacheDir, "ffmpeg-download-${System.currentTimeMillis()}.zip")
        try {
            // Any non-cancellation failure of the parallel path, including a partly written file,
            // is treated as false. downloadStream then reopens the file with outputStream(), which
            // truncates it.
            val parallelOk = runCatching {
                downloadParallel(client, registry, url, zip, onProgress)
            }.getOrElse { t ->
                if (t is kotlinx.coroutines.CancellationException) {
                    throw t
                }
                currentCoroutineContext().ensureActive()
                Log.w(TAG, "并行分片失败，回退单连接: ${t.message}")
                false
            }
            if (!parallelOk) {
                downloadStream(client, registry, url, zip, onProgress)
            }
            return extractFfplay(zip)
        } finally {
            // Runs on success, failure and cancellation alike, so the zip never outlives this
            // call. The extracted files stay in installDir.
            runCatching { zip.delete() }
        }
    }

    /**
     * Range 分片并行下载到已预分配大小的文件。
     * @return true 表示并行成功；false 表示服务器不支持并行（应回退流式）。
     */
    private suspend fun downloadParallel(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        zip: File,
        onProgress: (Long, Long) -> Unit,
    ): Boolean {
        // A null result means no usable 206 support was found, so the caller falls back to
        // streaming.
        val total = probeLength(client, registry, url) ?: return false
        val conn = minOf(DOWNLOAD_CONNECTIONS.toLong(), total).toInt().coerceAtLeast(1)
        // The file is preallocated so each range task can seek to its own offset and write it
        // independently.
        java.io.RandomAccessFile(zip, "rw").use { it.setLength(total) }
        Log.i(TAG, "FFmpeg 并行下载：分片=$conn 总大小=$total url=$url")
        val downloaded = AtomicLong(0)
        val reportLock = Any()
        var lastReportAt = 0L
        coroutineScope {
            // Example: total = 1,000,003 with 8 connections gives chunk = 125,000. Ranges
            // 0–124,999 … 750,000–874,999, and the last range absorbs the remainder:
            // 875,000–1,000,002.
            val chunk = total / conn
            (0 until conn).map { i ->
                val start = i * chunk
                val end = if (i == conn - 1) total - 1 else start + chunk - 1
                async(Dispatchers.IO) {
                    downloadRange(client, registry, url, zip, start, end) { bytes ->
                        val now = downloaded.addAndGet(bytes)
                        val t = System.currentTimeMillis()
                        // This is checked again under reportLock, so that at most one task reports
                        // per 300 ms window while the byte count stays atomic.
                        if (t - lastReportAt >= 300L) {
                            synchronized(reportLock) {
                                if (t - lastReportAt >= 300L) {
                                    lastReportAt = t
                                    onProgress(now, total)
                                }
                            }
                        }
                    }
                }
            }.awaitAll()
        }
        // A final report is forced, because the last throttled report may be below total.
        onProgress(total, total)
        return true
    }

    /**
     * 用 Range: bytes=0-0 探测总大小并校验是否支持 206。
     * 不支持时返回 null，调用方应走单连接流式下载。
     */
    private fun probeLength(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
    ): Long? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", DOWNLOAD_UA)
            .header("Range", "bytes=0-0")
            .build()
        val call = client.newCall(req).also { registry.add(it) }
        return try {
            // Example: a header "bytes 0-0/84213" yields 84213. A non-206 reply, a missing header,
            // "*" or a value of 0 or less gives null, and so does any exception.
            call.execute().use { resp ->
                if (resp.code != 206) return null
                val cr = resp.header("Content-Range") ?: return null
                cr.substringAfterLast('/').trim().toLongOrNull()?.takeIf { it > 0L }
            }
        } catch (_: Throwable) {
            null
        } finally {
            registry.remove(call)
        }
    }

    /** 请求 [url] 的 [start]-[end] 字节范围并写入对应文件位置。 */
    private suspend fun downloadRange(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        zip: File,
        start: Long,
        end: Long,
        onBytes: (Long) -> Unit,
    ) {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", DOWNLOAD_UA)
            .header("Range", "bytes=$start-$end")
            .build()
        val call = client.newCall(req).also { registry.add(it) }
        try {
            // If one range fails, its exception propagates through awaitAll, coroutineScope
            // cancels the sibling ranges, and downloadWithFallback switches to streaming.
            call.execute().use { resp ->
                if (resp.code != 206) {
                    throw IOException("分片请求失败 HTTP ${resp.code}")
                }
                val body = resp.body ?: throw IOException("响应体为空")
                java.io.RandomAccessFile(zip, "rw").use { raf ->
                    raf.seek(start)
                    body.byteStream().use { input ->
                        val buf = ByteArray(256 * 1024)
                        var pos = start
                        while (pos <= end) {
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n <= 0) break
                            // Writes are clamped to the range end, so a server that sends extra
                            // bytes cannot overwrite the next chunk's region.
                            val write = minOf(n.toLong(), end - pos + 1).toInt()
                            if (write <= 0) break
                            raf.write(buf, 0, write)
                            pos += write
                            onBytes(write.toLong())
                        }
                        // An early end of stream leaves pos ≤ end. It is reported as an error, so
                        // a short range never passes as a complete file.
                        if (pos <= end) {
                            throw IOException("分片下载不完整（$start-$end）")
                        }
                    }
                }
            }
        } finally {
            registry.remove(call)
        }
    }

    /** 单连接流式下载（兼容不支持并行的服务器）。 */
    private suspend fun downloadStream(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        zip: File,
        onProgress: (Long, Long) -> Unit,
    ) {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", DOWNLOAD_UA)
            .build()
        val call = client.newCall(req).also { registry.add(it) }
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("响应体为空")
                // This is -1 when the server sends no length. onProgress then receives -1 as the
                // total, and atEnd stays false.
                val contentLength = body.contentLength()
                var downloaded = 0L
                var lastReportAt = 0L
                zip.outputStream().buffered().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            downloaded += n
                            val now = System.currentTimeMillis()
                            // atEnd forces a report for the final bytes even inside the 300 ms
                            // throttle window, but only when the length is known.
                            val atEnd = contentLength > 0 && downloaded >= contentLength
                            if (now - lastReportAt >= 300L || atEnd) {
                                lastReportAt = now
                                onProgress(downloaded, contentLength)
                            }
                        }
                    }
                }
            }
        } finally {
            registry.remove(call)
        }
    }

    /**
     * 工作目录：放官方压缩包里带的 ffplay.exe + ffmpeg.exe + 依赖 dll。
     */
    val installDir: File get() = File(AppContext.dataDir, "tools/ffmpeg")
    /** 私有安装的 bin/ffplay.exe。 */
    val privateExe: File get() = File(installDir, "bin/$EXE_NAME")
    fun getPrivateFfmpegExe(): File = File(installDir, "bin/$FFMPEG_EXE")
    fun hasPrivateInstall(): Boolean = privateExe.isFile
    /**
     * 删除本地下载的 ffmpeg（含 ffplay / ffmpeg / 依赖 dll）。同步重置内存缓存，
     * 返回是否确实删到了。下次预览 / 转换会重新定位——可能转回系统 PATH。
     */
    @Synchronized
    fun uninstall(): Boolean {
        // The caches are reset before the existence check, so even when nothing is deleted the
        // next locate rescans PATH and commonDirs.
        cached = null; checked = false
        cachedFfmpeg = null; checkedFfmpeg = false
        if (!installDir.exists()) return false
        val ok = installDir.deleteRecursively()
        // The setting is reset only when deleteRecursively reports full success.
        if (ok) SettingsRepository().setFfmpegEngineAsked(false)
        Log.i(TAG, "卸载私有 FFmpeg: ${installDir.absolutePath} ok=$ok")
        return ok
    }

    // 下载源：先走各 GitHub 镜像前缀，再直连 GitHub，最后 gyan.dev
    private const val GITHUB_ZIP =
        "https://github.com/GyanD/codexffmpeg/releases/download/7.1/ffmpeg-7.1-essentials_build.zip"
    private const val GYAN_ZIP =
        "https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip"
    private const val DOWNLOAD_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36"

    internal fun candidateUrls(): List<String> {
        val active = com.eldeza.app.data.network.GitHubMirror.activePrefix()
        val others = com.eldeza.app.data.network.GitHubMirror.PRESETS.filter { it != active }
        // The active mirror prefix comes first, then the other presets, then direct GitHub, then
        // the last archive source. distinct drops any URL that would appear twice.
        return ((listOf(active) + others).map { it + GITHUB_ZIP } + GITHUB_ZIP + GYAN_ZIP).distinct()
    }

    /**
     * 解压：把压缩包里 bin/ 下所有 .exe + .dll 提到工作目录里（避免与其他 essentials
     * 构件的目录结构差异脱节）。
     */
    private fun extractFfplay(zip: File): File {
        val dir = File(installDir, "bin").also { it.mkdirs() }
        var ffplayHit = false
        java.util.zip.ZipInputStream(zip.inputStream().buffered()).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Backslash separators are normalised so that the "/bin/" test and the
                    // file-name split work for either separator style.
                    val name = entry.name.replace('\\', '/')
                    val low = name.lowercase(Locale.US)
                    // 仅解 bin/ 下的可执行 + 共享库；其他（doc、开发头）不要。
                    if ("/bin/" in name && (low.endsWith(".exe") || low.endsWith(".dll"))) {
                        val target = File(dir, name.substringAfterLast('/'))
                        target.outputStream().buffered().use { zin.copyTo(it) }
                        if (target.name.equals(EXE_NAME, true)) ffplayHit = true
                    }
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
        // Success requires an ffplay.exe entry to have been written. Any other files already
        // extracted stay on disk when this throws. ffmpeg.exe is not required here.
        if (ffplayHit && privateExe.isFile) return privateExe
        throw IOException("压缩包中未找到 $EXE_NAME")
    }

    // --- 命令构建 ---

    /**
     * 构建 ffplay 命令行（参数列表，直接传给 ProcessBuilder）。
     *
     * @param headers 请求头；UA / Referer / Cookie 转为 ffplay 专属选项，其余（Range 除外）放进 -headers。
     */
    fun buildCommand(
        exe: File,
        url: String,
        headers: Map<String, String>,
        title: String,
        startMs: Long = 0L,
    ): List<String> = buildList {
        add(exe.absolutePath)
        add("-hide_banner")
        add("-loglevel"); add("info")
        add("-stats")                 // 时长/进度
        add("-autoexit")
        add("-window_title"); add(title.ifBlank { "净流 预览" })
        if (isWindows()) {
            // 窗口初始放到屏幕外
            add("-left"); add(OFFSCREEN_X)
            add("-top");  add(OFFSCREEN_Y)
        }
        if (startMs > 0L) {
            // Converts milliseconds to seconds with three decimals: 83,500 ms gives "83.500".
            // Locale.US keeps the decimal separator a dot.
            add("-ss"); add(String.format(java.util.Locale.US, "%.3f", startMs / 1000.0))
        }
        // UA / Referer / Cookie 各用专属选项，不混进 -headers；Range 不传。
        fun pick(name: String) = headers.entries
            .firstOrNull { it.key.equals(name, true) }?.value
        // Header names are matched case-insensitively, and the first matching entry wins. With no
        // User-Agent header, a fixed browser string is sent.
        add("-user_agent"); add(
            pick("User-Agent")
                ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36",
        )
        pick("Referer")?.takeIf { it.isNotBlank() }?.let { add("-referer"); add(it) }
        pick("Cookie")?.takeIf { it.isNotBlank() }?.let { add("-cookies"); add(it) }
        // Example: {"user-agent": a, "Origin": o, "Range": r} gives -user_agent a and -headers
        // "Origin: o". Range is dropped.
        val rest = headers.filterKeys {
            !it.equals("User-Agent", true) &&
                !it.equals("Referer", true) &&
                !it.equals("Cookie", true) &&
                !it.equals("Range", true)
        }
        if (rest.isNotEmpty()) {
            add("-headers")
            // Multiple extra headers are joined with CRLF into a single argument.
            add(rest.entries.joinToString("\r\n") { "${it.key}: ${it.value}" })
        }
        add(url)
    }

    /** 选取 ffplay 播放地址：预览地址优先，其次 HLS 地址；带独立音轨时返回 null，否则返回 url。 */
    fun urlFor(media: VideoMedia): String? = when {
        // Order decides the result: a preview URL beats HLS, and HLS beats the separate-audio
        // check. So an HLS media with an audioUrl still returns media.url.
        media.previewUrl.isNotBlank() -> media.previewUrl
        media.isHls -> media.url
        media.audioUrl.isNotBlank() -> null
        else -> media.url
    }

    /** 媒体的请求头。 */
    fun headersFor(media: VideoMedia): Map<String, String> = media.headers

    /**
     * 取宿主窗口的原生句柄：
     *
     *  1. awtWindow 的原生 HWND
     *  2. 兜底：当前进程的最大窗口
     *  非 Windows 返回 null。
     */
    fun hostWindowHandle(awtWindow: java.awt.Window?): WinDef.HWND? {
        if (!isWindows()) return null
        return awtWindow
            ?.let {
                try {
                    // A pointer value of 0 and any JNA exception both count as "no handle", which
                    // leads to the process-wide fallback.
                    Native.getWindowPointer(it)?.let { p -> Pointer.nativeValue(p) }
                        ?.takeIf { v -> v != 0L }
                        ?.let { value -> WinDef.HWND(Pointer(value)) }
                } catch (_: Throwable) { null }
            }
            ?: FfplayWindowFx.largestWindowOfCurrentProcess()
    }

    // --- 进程生命周期 ---

    /** 仍在运行的 ffplay 进程，关应用时统一强杀，避免残留孤儿窗口。 */
    private val liveProcesses: MutableSet<Process> =
        java.util.Collections.synchronizedSet(mutableSetOf<Process>())

    @Volatile private var hookInstalled = false

    /**
     * Callers must pair this with unregisterProcess once the process ends, or the set keeps
     * finished processes until shutdown.
     */
    internal fun registerProcess(process: Process) {
        liveProcesses.add(process)
        // Double-checked under the object lock, so the hook is added at most once even when
        // registrations race.
        if (!hookInstalled) {
            synchronized(this) {
                if (!hookInstalled) {
                    // If addShutdownHook throws, for example because shutdown has already begun,
                    // the failure is swallowed and hookInstalled is still set, so no retry
                    // happens.
                    runCatching {
                        Runtime.getRuntime().addShutdownHook(Thread {
                            liveProcesses.toList().forEach { p ->
                                runCatching { p.destroyForcibly() }
                            }
                        })
                    }
                    hookInstalled = true
                }
            }
        }
    }

    internal fun unregisterProcess(process: Process) {
        liveProcesses.remove(process)
    }

    // --- 记录进行中的请求，取消时统一 cancel ---
    private class CallRegistry {
        /**
         * This is a synchronized list because range tasks on several IO threads add and remove
         * calls at the same time as cancelAll may run.
         */
        private val calls = java.util.Collections.synchronizedList(mutableListOf<Call>())
        fun add(c: Call) { calls.add(c) }
        fun remove(c: Call) { calls.remove(c) }
        fun cancelAll() {
            // A snapshot is taken under the list lock and then cancelled outside it, so a cancel
            // callback that removes a call cannot deadlock or break the iteration.
            synchronized(calls) { calls.toList() }.forEach { runCatching { it.cancel() } }
        }
    }
}
