/*
 * Runs an ffplay child process to preview an online stream and exposes its state as
 * Compose-observable properties. Every start goes through startAt, which kills any previous
 * process and then launches a daemon thread that parses stderr and two IO coroutines: one waits
 * for the process to exit and one polls to embed its window into the host window. The shared
 * `process` field marks the current run, and each callback compares against it by identity so that
 * output from a replaced process is ignored. Embedding can only succeed after updateBounds has
 * supplied a positive area. dispose ends the process and the coroutines.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.sun.jna.platform.win32.WinDef
import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.data.preview.FfplayWindowFx
import com.eldeza.app.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * FFplay 在线播放预览控制器：负责 ffplay 进程的启动/停止/重启、时间轴日志解析、
 * 跳转前截图、窗口嵌入定位与播放快捷键。URL/请求头由调用方注入。
 */
internal class FfplayPreviewController(
    private val exe: File,
    private val url: String,
    private val headers: Map<String, String>,
    private val title: String
) {
    /**
     * null means the embedding outcome is still pending, true means embedded in the host window,
     * and false means ffplay shows its own standalone window.
     */
    var embedded: Boolean? by mutableStateOf(null); private set
    var positionMs: Long by mutableStateOf(0L); private set
    var durationMs: Long by mutableStateOf(0L); private set
    var playing: Boolean by mutableStateOf(true); private set
    var muted: Boolean by mutableStateOf(false); private set
    var error: String? by mutableStateOf(null); private set

    /** 就绪前的引导文案；嵌入成功或开始出帧（时间轴前进）后清空 */
    var statusText: String by mutableStateOf("正在启动在线预览…"); private set

    /** 跳转前抓自 ffplay 窗口的冻结帧；新窗口嵌入（或降级为独立窗口）后清空 */
    var frozenFrame: ImageBitmap? by mutableStateOf(null); private set

    /**
     * SupervisorJob keeps a failing coroutine from cancelling its sibling. The whole scope is
     * cancelled only in dispose.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Written under synchronized(this) and compared by identity to tell the current run from stale
     * ones.
     */
    private var process: Process? = null
    private var window: WinDef.HWND? = null
    /**
     * x, y, width and height from updateBounds. It stays null until the first call with a positive
     * size, and until then embedding cannot proceed.
     */
    private var bounds: IntArray? = null
    /**
     * restart reuses this value, so a restart after a seek begins at the seek target, not at the
     * live position.
     */
    private var startMs = 0L
    private var disposed = false
    /**
     * Set by the first progress line. It decides whether a non-zero exit is reported as an error.
     */
    private var seenPlayback = false
    private var lastFailure: String? = null

    /** 首启：从头开始 */
    fun start() = startAt(0L)

    /** 从上次起播位置重启 */
    fun restart() = startAt(startMs)

    /** 跳转：先抓当前帧做冻结占位，再从新位置起播 */
    fun seekTo(ms: Long) {
        if (disposed) return
        // With durationMs 60000, a request for 75000 becomes 60000. When the duration is unknown,
        // only negative values are clamped, to 0.
        val target = if (durationMs > 0L) ms.coerceIn(0L, durationMs) else ms.coerceAtLeast(0L)
        // The capture has to happen before startAt, because stopProcess clears `window`.
        window?.let { hwnd ->
            FfplayWindowFx.captureWindow(hwnd)?.let { frozenFrame = it.toComposeImageBitmap() }
        }
        startAt(target)
    }

    /** 终止当前进程并从 ms 处重启；重置窗口定位与进度显示 */
    private fun startAt(ms: Long) {
        if (disposed) return
        // Stopping first swaps out `process`, so the old run's reader and coroutines see that they
        // were replaced.
        stopProcess()
        startMs = ms.coerceAtLeast(0L)
        embedded = null
        positionMs = startMs
        playing = true
        error = null
        seenPlayback = false
        lastFailure = null
        statusText = "正在启动在线预览…"

        val cmd = FfplayManager.buildCommand(exe, url, headers, title, startMs)
        val p = try {
            ProcessBuilder(cmd).start()
        } catch (t: Throwable) {
            Log.e("YunX-FfplayPlayer", "ffplay 启动失败: ${t.message}")
            error = "无法启动 ffplay：${t.message ?: "未知错误"}"
            return
        }
        // Published before the reader and coroutines start, so their identity checks match p.
        synchronized(this) { process = p }
        FfplayManager.registerProcess(p)

        // readLine blocks, so a dedicated daemon thread reads the log and does not keep the JVM
        // alive.
        val reader = Thread({ readLog(p) }, "yunx-ffplay-log").apply { isDaemon = true }
        reader.start()
        scope.launch { watchExit(p) }
        scope.launch { embedWindow(p) }
    }

    /**
     * 逐行解析 ffplay stderr，提取总时长 / 进度 / 失败原因。
     * BufferedReader 将 \r 与 \n 都视为行终止。
     */
    private fun readLog(p: Process) {
        try {
            p.errorStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                while (true) {
                    val raw = reader.readLine() ?: break
                    synchronized(this) {
                        // Returns from readLog entirely, which ends reading for a replaced or
                        // disposed run.
                        if (disposed || process !== p) return
                        val line = ANSI.replace(raw, "")
                        DURATION.find(line)?.let { match ->
                            val h = match.groupValues[1].toLongOrNull() ?: 0L
                            val m = match.groupValues[2].toLongOrNull() ?: 0L
                            val s = match.groupValues[3].toDoubleOrNull() ?: 0.0
                            // "Duration: 01:02:03.50" gives (3600 + 120) * 1000 + 3500 = 3723500
                            // ms.
                            durationMs = (h * 3600 + m * 60) * 1000 + (s * 1000).toLong()
                        }
                        POSITION.find(line)?.let { match ->
                            match.groupValues[1].toDoubleOrNull()?.let { sec ->
                                positionMs = (sec * 1000).toLong()
                                // 时间轴开始前进即已出帧，清空引导文案
                                if (!seenPlayback) {
                                    seenPlayback = true
                                    statusText = ""
                                }
                            }
                        }
                        if (FAILURE.containsMatchIn(line)) {
                            // Only the most recent matching line is kept.
                            lastFailure = line.trim()
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Any read error ends the loop. It only logs a warning and changes no state.
            Log.w("YunX-FfplayPlayer", "ffplay 日志读取结束: ${t.message}")
        }
    }

    /**
     * 轮询查找该进程的窗口并嵌入宿主窗口；非 Windows 或无法嵌入时以独立窗口播放。
     */
    private suspend fun embedWindow(p: Process) {
        if (!FfplayManager.isWindows()) {
            if (process === p && !disposed) {
                embedded = false
                frozenFrame = null
                statusText = "FFplay 已在独立窗口播放"
            }
            return
        }
        val startedAt = System.currentTimeMillis()
        var longWaitLogged = false
        // Polls every 60 ms until the window is embedded, the controller is disposed, the run is
        // replaced, or the process dies without a window.
        while (!disposed && process === p) {
            val hwnd = FfplayWindowFx.findWindowForProcess(p.pid())
            // Resolved on every pass, because the host handle may not exist yet.
            val parent = FfplayManager.hostWindowHandle(PreviewFullscreen.window)
            val b = bounds
            if (hwnd != null && parent != null && b != null && b[2] > 0 && b[3] > 0) {
                window = hwnd
                val ok = FfplayWindowFx.embed(hwnd, parent, b[0], b[1], b[2], b[3])
                // Checked again after embed, since the run may have been replaced or disposed
                // during the native call.
                if (!disposed && process === p) {
                    embedded = ok
                    frozenFrame = null
                    if (ok) {
                        if (statusText.isNotEmpty()) statusText = ""
                        Log.d("YunX-FfplayPlayer", "embed: 成功 hwnd=$hwnd pid=${p.pid()} 等待 ${System.currentTimeMillis() - startedAt}ms")
                    } else {
                        // 嵌入失败时让原窗口以独立窗口显示
                        FfplayWindowFx.revealWindow(hwnd)
                        statusText = "FFplay 已在独立窗口播放（无法嵌入应用窗口）"
                    }
                }
                return
            }
            val waited = System.currentTimeMillis() - startedAt
            // The 5 s notice is logged only once. The status text changes only if no ffplay window
            // exists yet.
            if (!longWaitLogged && waited >= EMBED_TIMEOUT_MS) {
                longWaitLogged = true
                if (hwnd == null) statusText = "正在等待播放窗口…"
                Log.d("YunX-FfplayPlayer", "embed: 已等待 ${EMBED_TIMEOUT_MS}ms 仍未拿到可嵌入的窗口 pid=${p.pid()}")
            }
            // After 45 s the UI falls back to standalone, but the loop keeps trying. A window
            // found later is still embedded and sets embedded to true.
            if (embedded == null && waited >= EMBED_GIVE_UP_MS) {
                embedded = false
                frozenFrame = null
                statusText = "FFplay 窗口出现较慢，仍在后台等待嵌入…"
                Log.w("YunX-FfplayPlayer", "embed: 超过 ${EMBED_GIVE_UP_MS}ms 仍无窗口（继续重试）pid=${p.pid()}")
            }
            // Leaves the loop only when the process is dead and no window was found.
            if (!p.isAlive && hwnd == null) break
            delay(60)
        }
        // After the loop, any window that was not embedded is revealed so it shows standalone.
        if (!disposed && process === p && embedded != true) {
            embedded = false
            frozenFrame = null
            val hwnd = FfplayWindowFx.findWindowForProcess(p.pid())
            if (hwnd != null) FfplayWindowFx.revealWindow(hwnd)
            statusText = "FFplay 已在独立窗口播放（未能及时嵌入）"
        }
    }

    /** 更新嵌入区域；已嵌入时让原生窗口跟随，同值时跳过 */
    fun updateBounds(x: Int, y: Int, w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        val prev = bounds
        // Identical bounds return early, which avoids redundant native moves.
        if (prev != null && prev[0] == x && prev[1] == y && prev[2] == w && prev[3] == h) return
        bounds = intArrayOf(x, y, w, h)
        // Before embedding, the stored bounds are used later by embedWindow.
        if (embedded == true) {
            window?.let { FfplayWindowFx.moveWindow(it, x, y, w, h) }
        }
    }

    fun togglePlayPause() {
        // The flag flips even when no window is known. In that case sendKey sends nothing.
        playing = !playing
        sendKey(VK_P)
    }

    fun toggleMute() {
        muted = !muted
        sendKey(VK_M)
    }

    private fun sendKey(vk: Int) {
        val hwnd = window ?: return
        // The same key is sent twice, with the last argument false and then true.
        FfplayWindowFx.sendKey(hwnd, vk, false)
        FfplayWindowFx.sendKey(hwnd, vk, true)
    }

    private suspend fun watchExit(p: Process) {
        val code = try {
            // Blocks an IO-dispatcher thread until ffplay exits.
            p.waitFor()
        } catch (t: Throwable) {
            return
        }
        // 已被新进程替换则忽略
        synchronized(this) {
            // A process that stopProcess or a newer run has already replaced returns here, so
            // stale exits change no state.
            if (process !== p) return
            process = null
        }
        FfplayManager.unregisterProcess(p)
        playing = false
        if (disposed) return
        // A clean exit counts as the end of playback and moves the position to the full duration
        // when it is known.
        if (code == 0) {
            if (durationMs > 0L) positionMs = durationMs
            statusText = "播放结束"
        } else if (error == null && !seenPlayback) {
            error = lastFailure ?: "FFplay 未能开始播放（退出码 $code）"
        }
    }

    private fun stopProcess() {
        // Takes and clears `process` atomically, so a repeated call returns early and watchExit
        // for the old process ignores its exit.
        val p = synchronized(this) { process?.also { process = null } } ?: return
        window = null
        FfplayManager.unregisterProcess(p)
        runCatching { p.destroy() }
    }

    /** 销毁：停止进程并取消后台协程；幂等 */
    fun dispose() {
        // Set before stopping, so running loops and readers bail out on their next check.
        disposed = true
        stopProcess()
        scope.cancel()
    }

    private companion object {
        /**
         * Used to strip terminal escape sequences from each line before the other patterns run.
         */
        val ANSI = Regex("\\x1b\\[[0-9;?]*[A-Za-z]")

        // 抓中 Duration: HH:MM:SS
        val DURATION = Regex("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")

        // 抓中 ffplay 的 "123.456 A-V: ..." 以推进时间轴
        val POSITION = Regex("(\\d+\\.\\d+)\\s+[AM]-V:")

        // 识别打开/读取失败的日志行，退出时用作错误提示
        val FAILURE = Regex("(?i)(HTTP error|Server returned|Failed to open|Invalid data found|No such file|Connection refused|403 Forbidden|401 Unauthorized|404 Not Found)")

        // 超过该时长仍未拿到窗口则提示
        const val EMBED_TIMEOUT_MS = 5_000L

        // 超过该时长仍无窗口则先降级为独立窗口，后台继续重试
        const val EMBED_GIVE_UP_MS = 45_000L

        const val VK_P = 0x50 // ffplay 暂停/继续
        const val VK_M = 0x4D // ffplay 静音
    }
}
