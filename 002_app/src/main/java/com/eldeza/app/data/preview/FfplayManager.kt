/*
 * Finds, downloads and installs the ffplay/ffmpeg toolchain on Windows, and builds the ffplay
 * command lines used for preview. locate and locateFfmpeg cache one probe result each, checking
 * the private install, then PATH, then fixed directories; download and uninstall rewrite those
 * same caches. download walks the candidate URLs in order, and for each one downloadFrom tries a
 * multi-connection ranged fetch into a temp zip, falls back to one streamed request, then
 * extractPlayable copies the bin executables and DLLs into installDir. Every OkHttp call is held
 * in a CallRegistry so that cancelling the coroutine also aborts blocking reads. Spawned ffplay
 * processes are tracked so a shutdown hook can kill leftovers.
 */
package com.eldeza.app.data.preview

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.eldeza.app.AppContext
import com.eldeza.app.data.network.GitHubMirror
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.Log
import com.eldeza.app.util.WindowsTitleBar
import java.awt.Window
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipInputStream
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
 * 系统预览引擎的 FFmpeg 工具链管理器（仅 Windows）。
 *
 * - 首选**私有安装**：下载 FFmpeg essentials 包（含 ffplay + ffmpeg）到
 *   [AppContext.dataDir]`/tools/ffmpeg/bin/`。预览用 ffplay。
 * - 其次从 `%PATH%` 与常见安装目录搜索。
 * - 下载候选：各 GitHub 镜像前缀 + GitHub release 直链 → GitHub 直连 → gyan.dev。
 *
 * 定位结果会缓存，传 `forceRefresh = true` 可重新探测。
 */
object FfplayManager {

    private const val TAG = "YunX-Ffplay"

    /** ffplay 可执行文件名。 */
    private const val EXE_NAME = "ffplay.exe"

    /** ffmpeg 可执行文件名。 */
    private const val FFMPEG_EXE = "ffmpeg.exe"

    /** 默认浏览器 User-Agent（ffplay 播放与分片请求使用）。 */
    private const val DEFAULT_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36"

    /** 单连接下载 FFmpeg 完整包时携带的浏览器 User-Agent。 */
    private const val DOWNLOAD_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36"

    /** Windows 上 ffplay 窗口的初始位置（屏幕外）。 */
    private const val OFFSCREEN_X = "-32000"
    private const val OFFSCREEN_Y = "-32000"

    private const val GITHUB_ZIP =
        "https://github.com/GyanD/codexffmpeg/releases/download/7.1/ffmpeg-7.1-essentials_build.zip"
    private const val GYAN_ZIP =
        "https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip"

    /** 服务端支持 Range 时并行分片下载的最大连接数。 */
    private const val DOWNLOAD_CONNECTIONS = 8

    /** 下载候选 URL：当前镜像 → 其余镜像 → GitHub 直连 → gyan.dev，去重。 */
    private fun candidates(): List<String> {
        // The currently active mirror prefix is tried before the other presets; each prefix is
        // prepended to the full GitHub release URL.
        val best = GitHubMirror.activePrefix()
        val mirrors = listOf(best) + GitHubMirror.PRESETS.filter { it != best }
        return buildList {
            mirrors.forEach { add(it + GITHUB_ZIP) }
            add(GITHUB_ZIP)
            // distinct keeps the first occurrence, so a repeated URL stays at its earliest
            // position in the try order.
            add(GYAN_ZIP)
        }.distinct()
    }

    /** 私有安装根目录。 */
    val installDir: File get() = File(AppContext.dataDir, "tools/ffmpeg")

    /** 私有安装内的 ffplay。 */
    val privateExe: File get() = File(installDir, "bin/$EXE_NAME")

    /** 私有安装内的 ffmpeg。 */
    private val privateFfmpeg: File get() = File(installDir, "bin/$FFMPEG_EXE")

    /**
     * Built once when the object initialises; a missing environment variable just omits its
     * directories, while the fixed C: path is always included.
     */
    private val commonDirs: List<File> = buildList {
        System.getenv("ProgramFiles")?.let { add(File(it, "ffmpeg/bin")) }
        System.getenv("ProgramFiles(x86)")?.let { add(File(it, "ffmpeg/bin")) }
        System.getenv("LOCALAPPDATA")?.let {
            add(File(it, "Microsoft/WinGet/Links"))
            add(File(it, "Programs/ffmpeg/bin"))
        }
        add(File("C:/ffmpeg/bin"))
    }

    /** ffplay 定位缓存：null + checked=true 表示已探测但未找到。 */
    @Volatile private var cached: File? = null
    /**
     * checked separates "never probed" from "probed and found nothing", so a null result is also
     * served from cache.
     */
    @Volatile private var checked = false

    /** ffmpeg 定位缓存（同 ffplay 语义）。 */
    @Volatile private var cachedFfmpeg: File? = null
    @Volatile private var checkedFfmpeg = false

    val isWindows: Boolean get() = WindowsTitleBar.isWindows

    /** 解析 ffplay 可执行文件；仅 Windows 有效，刷新时重新探测。 */
    @Synchronized
    fun locate(forceRefresh: Boolean = false): File? {
        if (!isWindows) return null
        // Without forceRefresh, an earlier null is returned as well, so an ffplay installed later
        // is seen only after forceRefresh, download or uninstall resets the cache.
        if (!forceRefresh && checked) return cached
        val hit = detectExe(EXE_NAME, privateExe)
        cached = hit
        checked = true
        return hit
    }

    /** 解析 ffmpeg 可执行文件；仅 Windows 有效。 */
    @Synchronized
    fun locateFfmpeg(forceRefresh: Boolean = false): File? {
        if (!isWindows) return null
        if (!forceRefresh && checkedFfmpeg) return cachedFfmpeg
        val hit = detectExe(FFMPEG_EXE, privateFfmpeg)
        cachedFfmpeg = hit
        checkedFfmpeg = true
        return hit
    }

    /** 当前可用 ffplay 的绝对路径。 */
    fun currentPath(): String? = locate()?.absolutePath

    /** 私有安装是否存在。 */
    fun hasPrivateInstall(): Boolean = privateExe.isFile

    /**
     * 卸载私有安装：清掉缓存并删除 `tools/ffmpeg/` 整个目录。
     * 目录不存在或删除失败返回 false。
     */
    @Synchronized
    fun uninstall(): Boolean {
        // Caches are cleared before any deletion, even if it later fails, so the next locate call
        // probes the disk again.
        cached = null
        checked = false
        cachedFfmpeg = null
        checkedFfmpeg = false
        val dir = installDir
        // A missing directory returns false without touching the settings flag.
        if (!dir.exists()) return false
        // deleteRecursively returns false if any file could not be removed, and part of the tree
        // may already be gone in that case.
        val ok = dir.deleteRecursively()
        if (ok) {
            // 清掉"已询问安装 FFmpeg"的状态。
            SettingsRepository().setFfmpegEngineAsked(false)
        }
        Log.i(TAG, "卸载私有 FFmpeg: ${dir.absolutePath} ok=$ok")
        return ok
    }

    /** 优先查私有安装，其次 PATH，最后常见安装目录。 */
    private fun detectExe(name: String, privateFile: File): File? {
        // The private install wins: a copy on PATH is used only when tools/ffmpeg/bin lacks the
        // exe.
        if (privateFile.isFile) return privateFile
        pathSearch(name)?.let { return it }
        commonDirs.firstNotNullOfOrNull { dir -> File(dir, name).takeIf { it.isFile } }?.let { return it }
        return null
    }

    private fun pathSearch(name: String): File? {
        // With no PATH variable this returns null; entries are split on the platform separator,
        // blanks are skipped, and the first directory holding a regular file with this name wins.
        val path = System.getenv("PATH") ?: return null
        return path.split(File.pathSeparatorChar).asSequence()
            .map { it.trim() }.filter { it.isNotEmpty() }
            .map { File(it, name) }
            .firstOrNull { it.isFile }
    }

    /**
     * 依次尝试 [candidates] 下载 FFmpeg 包并解压到 [installDir]，在 `Dispatchers.IO` 上执行。
     *
     * 进行中的 OkHttp Call 登记在 [CallRegistry]；旁路监视协程在本协程被取消时
     * 调 `cancelAll()`，让阻塞中的读取立刻抛异常退出。
     */
    suspend fun download(onProgress: (read: Long, total: Long) -> Unit = { _, _ -> }): Result<File> {
        // On non-Windows this fails at once, without any network access.
        if (!isWindows) return Result.failure(IOException("仅支持 Windows"))
        return withContext(Dispatchers.IO) {
            // One registry serves every request of every candidate during this call.
            val registry = CallRegistry()
            // 旁路监视：被取消时 awaitCancellation 抛 CE，finally 中取消所有 Call。
            val watchdog = launch {
                try {
                    awaitCancellation()
                } finally {
                    registry.cancelAll()
                }
            }
            try {
                val client = HttpClients.downloadClient()
                var lastError: Throwable? = null
                // Candidates are tried strictly in order, and the first success leaves the loop
                // via return@withContext.
                for (src in candidates()) {
                    try {
                        val exe = downloadFrom(client, registry, src, onProgress)
                        // The caches are set directly, so later locate calls return the fresh
                        // private install; ffmpeg is cached as null with checked=true if the zip
                        // did not provide it.
                        cached = exe
                        checked = true
                        cachedFfmpeg = privateFfmpeg.takeIf { it.isFile }
                        checkedFfmpeg = true
                        Log.i(TAG, "ffmpeg 下载完成: ${exe.absolutePath}")
                        return@withContext Result.success(exe)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Throwable) {
                        // After cancelAll, reads fail with ordinary IOExceptions; ensureActive
                        // turns that case back into cancellation instead of moving on to the next
                        // URL.
                        currentCoroutineContext().ensureActive()   // 已被取消时不再尝试下一候选
                        lastError = t
                        Log.w(TAG, "从 $src 获取 ffmpeg 失败: ${t.message}")
                    }
                }
                // Only the last candidate's error is reported.
                Result.failure(lastError ?: IOException("ffmpeg 下载失败"))
            } finally {
                // The watchdog never finishes on its own, and withContext waits for its children,
                // so without this cancel the call would never return.
                watchdog.cancel()
            }
        }
    }

    /**
     * 下载单个 URL 到临时文件并解出 bin/ 里的 exe + dll。
     * 先尝试并行分片下载，失败或不支持 Range 时改用单连接流式下载；临时文件最后删除。
     */
    private suspend fun downloadFrom(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        onProgress: (read: Long, total: Long) -> Unit,
    ): File {
        // The zip goes to the cache directory under a name made unique by the current millisecond
        // time.
        val tmp = File(AppContext.cacheDir, "ffmpeg-download-${System.currentTimeMillis()}.zip")
        try {
            // done is false when the server does not support Range; any non-cancellation failure
            // of the parallel attempt is also mapped to false.
            val done = try {
                downloadParallel(client, registry, url, tmp, onProgress)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                currentCoroutineContext().ensureActive()
                Log.w(TAG, "并行分片失败，回退单连接: ${t.message}")
                false
            }
            // outputStream truncates tmp, so bytes left by a failed parallel attempt are not mixed
            // into the streamed copy.
            if (!done) downloadStream(client, registry, url, tmp, onProgress)
            // Extraction runs before the finally block deletes the temp zip.
            return extractPlayable(tmp)
        } finally {
            runCatching { tmp.delete() }
        }
    }

    /**
     * 用 `Range: bytes=0-0` 探测总大小；支持时开最多 [DOWNLOAD_CONNECTIONS] 路
     * `Range: bytes=a-b` 协程并行写入 [tmp] 的不同偏移。不支持 Range 返回 false，
     * 任一分片失败则抛出异常。
     */
    private suspend fun downloadParallel(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        tmp: File,
        onProgress: (read: Long, total: Long) -> Unit,
    ): Boolean {
        // A null total means no usable Range support, and the caller falls back to a single
        // connection.
        val total = probeTotal(client, registry, url) ?: return false
        // The connection count is clamped to between 1 and 8 and never exceeds total, e.g. total 5
        // gives 5 one-byte slices; probeTotal guarantees total > 0.
        val conns = DOWNLOAD_CONNECTIONS.toLong().coerceAtMost(total).toInt().coerceAtLeast(1)
        // Preallocating the full length lets each slice seek to its own offset and write
        // independently.
        RandomAccessFile(tmp, "rw").use { it.setLength(total) }
        Log.i(TAG, "FFmpeg 并行下载：分片=$conns 总大小=$total url=$url")

        val done = AtomicLong(0L)
        val progressGate = Any()
        // lastReportAt is shared by all slices; it is checked again under progressGate so at most
        // one report goes out per 300 ms window.
        var lastReportAt = 0L

        // If any slice throws, coroutineScope cancels the siblings and rethrows, failing the whole
        // parallel attempt.
        coroutineScope {
            // Example: total 1003 with 8 connections gives seg 125, slices 0-124 through 750-874,
            // and the last slice 875-1002 takes the remainder.
            val seg = total / conns
            val deferred = (0 until conns).map { i ->
                val start = i * seg
                val end = if (i == conns - 1) total - 1 else start + seg - 1
                async(Dispatchers.IO) {
                    downloadSlice(client, registry, url, tmp, start, end) { n ->
                        val now = done.addAndGet(n)
                        val t = System.currentTimeMillis()
                        if (t - lastReportAt >= 300) {
                            synchronized(progressGate) {
                                if (t - lastReportAt >= 300) {
                                    lastReportAt = t
                                    onProgress(now, total)
                                }
                            }
                        }
                    }
                }
            }
            deferred.awaitAll()
        }
        // A final report guarantees callers see total/total even if the last chunk was throttled.
        onProgress(total, total)
        return true
    }

    /** `Range: bytes=0-0` 探测，返回 Content-Range 中的总字节数，不支持或出错时返回 null。 */
    private fun probeTotal(client: OkHttpClient, registry: CallRegistry, url: String): Long? {
        // Requesting a single byte costs little and reveals the full size in the Content-Range
        // header.
        val call = client.newCall(
            Request.Builder().url(url)
                .header("User-Agent", DEFAULT_UA)
                .header("Range", "bytes=0-0")
                .build(),
        )
        registry.add(call)
        return try {
            call.execute().use { r ->
                if (r.code != 206) return null
                val cr = r.header("Content-Range") ?: return null
                // Content-Range reads like "bytes 0-0/N"; the text after the last slash must parse
                // as a positive number, so "*" or garbage gives null.
                cr.substringAfterLast('/').trim().toLongOrNull()?.takeIf { it > 0 }
            }
        } catch (t: Throwable) {
            // Any probe error is treated as no Range support rather than as a download failure.
            null
        } finally {
            // Finished calls leave the registry so that cancelAll targets only calls still in
            // flight.
            registry.remove(call)
        }
    }

    /** 下载单个分片，写入 [tmp] 的 [start..end]（含端）字节。 */
    private suspend fun downloadSlice(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        tmp: File,
        start: Long,
        end: Long,
        onBytes: (Long) -> Unit,
    ) {
        val call = client.newCall(
            Request.Builder().url(url)
                .header("User-Agent", DEFAULT_UA)
                .header("Range", "bytes=$start-$end")
                .build(),
        )
        registry.add(call)
        try {
            call.execute().use { r ->
                if (r.code != 206) throw IOException("分片请求失败 HTTP ${r.code}")
                val body = r.body ?: throw IOException("响应体为空")
                // Each slice opens its own RandomAccessFile so the seek positions of concurrent
                // slices do not interfere.
                RandomAccessFile(tmp, "rw").use { raf ->
                    raf.seek(start)
                    body.byteStream().use { input ->
                        val buf = ByteArray(256 * 1024)
                        // written is an absolute file offset, running from start to end inclusive.
                        var written = start
                        while (written <= end) {
                            // This lets a sibling's failure or outer cancellation stop the loop
                            // between reads.
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n <= 0) break
                            // Clamps to the slice end if the server sends more than asked, e.g.
                            // with 100 bytes left and n = 4096, only 100 are written.
                            val toWrite = (n.toLong()).coerceAtMost(end - written + 1).toInt()
                            if (toWrite <= 0) break
                            raf.write(buf, 0, toWrite)
                            written += toWrite
                            onBytes(toWrite.toLong())
                        }
                        // A body that ends early raises an error, so a short slice can never leave
                        // a silently incomplete zip.
                        if (written <= end) {
                            throw IOException("分片下载不完整（$start-$end）")
                        }
                    }
                }
            }
        } finally {
            registry.remove(call)
        }
    }

    /** 单连接流式下载，用于不支持 Range 或并行下载失败时。 */
    private suspend fun downloadStream(
        client: OkHttpClient,
        registry: CallRegistry,
        url: String,
        tmp: File,
        onProgress: (read: Long, total: Long) -> Unit,
    ) {
        // No Range header, so the whole file comes in one response.
        val req = Request.Builder().url(url)
            .header("User-Agent", DOWNLOAD_UA).build()
        val call = client.newCall(req)
        registry.add(call)
        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("响应体为空")
                // contentLength is -1 when unknown, and that value is passed through to onProgress
                // as total.
                val total = body.contentLength()
                var read = 0L
                var lastReportAt = 0L
                tmp.outputStream().buffered().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            val now = System.currentTimeMillis()
                            // Reports are throttled to one per 300 ms, plus one when a known total
                            // is reached.
                            if (now - lastReportAt >= 300L || (total > 0L && read >= total)) {
                                lastReportAt = now
                                onProgress(read, total)
                            }
                        }
                    }
                }
            }
        } finally {
            registry.remove(call)
        }
    }

    /** 从 zip 中解出 bin/ 子目录里的所有 exe + dll，返回 ffplay.exe 路径。 */
    private fun extractPlayable(zip: File): File {
        // Files are written straight into the final bin directory and overwrite any existing ones.
        val binDir = File(installDir, "bin").apply { mkdirs() }
        var ffplayFound = false
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (!entry.isDirectory) {
                    // Backslash separators are normalised so the path tests below work for both
                    // styles.
                    val name = entry.name.replace('\\', '/')
                    val ln = name.lowercase(Locale.US)
                    // The "/bin/" test is case-sensitive and needs bin below some parent folder,
                    // e.g. "pkg/bin/ffplay.exe" matches; the extension test ignores case.
                    if ("/bin/" in name && (ln.endsWith(".exe") || ln.endsWith(".dll"))) {
                        // Only the file name is kept, so everything lands flat in installDir/bin.
                        val out = File(binDir, name.substringAfterLast('/'))
                        out.outputStream().buffered().use { o -> zis.copyTo(o) }
                        if (out.name.equals(EXE_NAME, true)) ffplayFound = true
                    }
                }
                zis.closeEntry()
            }
        }
        val exe = privateExe
        // Both the flag and the file on disk are required before the path is returned.
        if (ffplayFound && exe.isFile) return exe
        throw IOException("压缩包中未找到 $EXE_NAME")
    }

    /**
     * 构建 ffplay 命令行。
     *
     * - `-window_title`：固定标题，标题为空时用默认值。
     * - Windows 上 `-left -32000 -top -32000` 把窗口初始位置放到屏幕外。
     * - `-ss <秒>`：起播位置。
     * - User-Agent / Referer / Cookie 分别转为 `-user_agent` / `-referer` / `-cookies`，
     *   其余请求头（Range 除外）经 `-headers` 传入。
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
        add("-stats")
        // 播到末尾自动退出 ffplay。
        add("-autoexit")
        // A blank title falls back to a fixed default.
        add("-window_title"); add(title.ifBlank { "云析 预览" })
        if (isWindows) {
            add("-left"); add(OFFSCREEN_X)
            add("-top"); add(OFFSCREEN_Y)
        }
        // Milliseconds become seconds with three decimals, e.g. 90500 gives "90.500"; Locale.US
        // keeps the dot as the decimal separator.
        if (startMs > 0) { add("-ss"); add(String.format(Locale.US, "%.3f", startMs / 1000.0)) }
        // Header lookup ignores case and returns the first match in the map's iteration order.
        fun get(k: String) = headers.entries.firstOrNull { it.key.equals(k, true) }?.value
        // A User-Agent is always passed, the default one when the caller gives none.
        add("-user_agent"); add(get("User-Agent") ?: DEFAULT_UA)
        get("Referer")?.takeIf { it.isNotBlank() }?.let { add("-referer"); add(it) }
        get("Cookie")?.takeIf { it.isNotBlank() }?.let { add("-cookies"); add(it) }
        // Range is dropped along with the three headers that have their own flags.
        val other = headers.filterKeys {
            !it.equals("User-Agent", true) && !it.equals("Referer", true) &&
                !it.equals("Cookie", true) && !it.equals("Range", true)
        }
        if (other.isNotEmpty()) {
            add("-headers")
            // Headers are joined with CRLF, e.g. Origin=x and X-A=1 become "Origin: x\r\nX-A: 1".
            add(other.entries.joinToString("\r\n") { "${it.key}: ${it.value}" })
        }
        // The input URL must come after all options.
        add(url)
    }

    /**
     * 选应喂给 ffplay 的主流：
     *   - `previewUrl` 非空时取 `previewUrl`；
     *   - HLS 取 `url`；
     *   - 有独立音轨（`audioUrl` 非空）时返回 null；
     *   - 其余取 `url`。
     */
    fun urlFor(media: VideoMedia): String? {
        // Order matters: previewUrl beats HLS, and HLS beats a separate audio track.
        if (media.previewUrl.isNotBlank()) return media.previewUrl
        if (media.isHls) return media.url
        // null tells the caller that this media has a separate audio stream, and no single URL is
        // chosen for it.
        if (media.audioUrl.isNotBlank()) return null
        return media.url
    }

    /** ffplay 发送给视频源的请求头。 */
    fun headersFor(media: VideoMedia): Map<String, String> = media.headers

    /**
     * 解析用于嵌入 ffplay 的父窗口 HWND；仅 Windows 有效。
     * 优先取 AWT 窗口指针（[awtWindow] 非 null），拿不到则回退到本进程最大的窗口。非 Windows 返回 null。
     */
    fun hostWindowHandle(awtWindow: Window?): WinDef.HWND? {
        if (!isWindows) return null
        awtWindow?.let {
            runCatching {
                // Any exception, or a null or zero pointer, falls through to the process-window
                // fallback.
                val p = Native.getWindowPointer(it)
                val v = p?.let { ptr -> Pointer.nativeValue(ptr) } ?: 0L
                if (v != 0L) return WinDef.HWND(Pointer(v))
            }
        }
        return FfplayWindowFx.largestWindowOfCurrentProcess()
    }

    // 活动 ffplay 进程集合：JVM 退出时由 ShutdownHook 强制结束残留进程；hook 只安装一次。
    private val liveProcesses: MutableSet<Process> =
        Collections.synchronizedSet(mutableSetOf())

    /**
     * Double-checked under the object lock so the hook is added at most once.
     */
    @Volatile private var hookInstalled: Boolean = false

    /** 登记活动的 ffplay 进程，首次调用时安装 ShutdownHook。 */
    internal fun registerProcess(process: Process) {
        // The process is added before the hook check, so it is covered as soon as a hook exists.
        liveProcesses.add(process)
        if (!hookInstalled) synchronized(this) {
            if (!hookInstalled) {
                runCatching {
                    Runtime.getRuntime().addShutdownHook(Thread {
                        // The set is copied before iterating, and a failure to kill one process
                        // does not stop the others.
                        liveProcesses.toList().forEach { runCatching { it.destroyForcibly() } }
                    })
                }
                // The flag is set even if addShutdownHook threw, so installation is not retried.
                hookInstalled = true
            }
        }
    }

    /** 进程结束后移除登记。 */
    internal fun unregisterProcess(process: Process) {
        liveProcesses.remove(process)
    }

    /**
     * 活动 Call 容器：下载过程中把进行中的 OkHttp Call 登记进来，
     * `cancelAll()` 取消全部 Call，使阻塞读立刻抛异常退出。
     */
    private class CallRegistry {
        /**
         * add and remove may come from several slice coroutines on IO threads at once.
         */
        private val calls = Collections.synchronizedList(mutableListOf<Call>())
        fun add(c: Call) { calls.add(c) }
        fun remove(c: Call) { calls.remove(c) }
        fun cancelAll() {
            // The list is snapshotted under its lock and cancelled outside it, so concurrent add
            // and remove cannot break the iteration.
            synchronized(calls) { calls.toList() }.forEach { runCatching { it.cancel() } }
        }
    }
}
