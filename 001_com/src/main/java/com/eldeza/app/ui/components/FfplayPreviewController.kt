/*
 * Runs an external ffplay process to preview a URL, places its window inside the app window where
 * it can, and publishes playback state as Compose state. Each launch stops the previous process,
 * resets the state, starts a new process and attaches three workers to it: a daemon thread that
 * parses stderr, a coroutine that waits for exit, and a coroutine that polls to embed the window.
 * Before writing state, each worker checks that `process` is still its own process and that the
 * controller is not disposed, so output from a replaced launch is dropped. Seek and restart both
 * relaunch ffplay with a start offset. Embedding waits for a rectangle from updateBounds, and key
 * presses and moves do nothing until a window handle is known.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.sun.jna.platform.win32.WinDef
import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.data.preview.FfplayWindowFx
import com.eldeza.app.util.Log
import java.io.File
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 驱动 FFplay 播放进程，把它的窗口嵌进应用窗口，并解析日志回报进度。
 *
 * 调用 [start] 开始播放；[dispose] 回收进程与协程。
 */
internal class FfplayPreviewController(
    private val exe: File,
    private val url: String,
    private val headers: Map<String, String>,
    private val title: String,
) {
    // ── Compose 观察态 ──────────────────────────────────────────────────
    private val embeddedState = mutableStateOf<Boolean?>(null)
    /**
     * Milliseconds. It is reset to the start offset on each launch and then driven by stderr
     * progress lines.
     */
    private val positionMsState = mutableStateOf(0L)
    /**
     * Stays 0 until a Duration line is parsed. While it is 0, seekTo clamps only at zero, and a
     * clean exit leaves the position unchanged.
     */
    private val durationMsState = mutableStateOf(0L)
    /**
     * togglePlayPause flips this locally without reading ffplay's state. It becomes false when the
     * current process exits.
     */
    private val playingState = mutableStateOf(true)
    private val mutedState = mutableStateOf(false)
    private val errorState = mutableStateOf<String?>(null)
    private val statusTextState = mutableStateOf("正在启动在线预览…")
    /**
     * null means embedding is still pending, false means ffplay shows its own window, and true
     * means it sits inside the host window.
     */
    val embedded: Boolean? get() = embeddedState.value
    val positionMs: Long get() = positionMsState.value
    val durationMs: Long get() = durationMsState.value
    val playing: Boolean get() = playingState.value
    val muted: Boolean get() = mutedState.value
    val error: String? get() = errorState.value
    val statusText: String get() = statusTextState.value

    // ── 内部状态（不参与 Compose 观察）────────────────────────────────
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Workers compare against this by identity to tell whether they still belong to the current
     * launch.
     */
    private var process: Process? = null
    /**
     * Set only when an embed attempt is made, and cleared by stopProcess. While it is null, key
     * presses, moves and frame capture do nothing.
     */
    private var hwnd: WinDef.HWND? = null
    /**
     * The last video-area rectangle as x, y, width, height. Embedding cannot start until it exists
     * with a positive size.
     */
    private var boundsState: IntArray? = null
    private var startMs = 0L
    /**
     * Once any progress line arrives, a later nonzero exit is no longer reported as an error.
     */
    private var seenPlayback = false
    private var lastFailure: String? = null
    private var disposed = false

    fun start() = startPlayback(0L)

    /**
     * Relaunches from the offset the current launch began at, not from the last reported position.
     */
    fun restart() = startPlayback(startMs)

    /** 拖动进度条：重开到目标位置；保留当前画面作冻结帧铺底盖住重开时的黑屏。 */
    fun seekTo(ms: Long) {
        if (disposed) return
        // With a duration of 90000, seekTo(120000) gives 90000 and seekTo(-5) gives 0.
        val clamped = if (durationMs > 0) ms.coerceIn(0L, durationMs)
        else ms.coerceAtLeast(0L)
        // The frame is captured before startPlayback kills the old process, while its window still
        // shows the picture.
        hwnd?.let { FfplayWindowFx.captureWindow(it)?.let { frozenFrameState.value = it.toComposeImageBitmap() } }
        startPlayback(clamped)
    }

    private val frozenFrameState = mutableStateOf<ImageBitmap?>(null)

    /**
     * 重开 ffplay 期间盖在视频区上的冻结帧（由 [seekTo] 通过 [FfplayWindowFx.captureWindow] 截取），
     * 窗口嵌入完成或回退为独立窗口时清除。
     */
    val frozenFrame: ImageBitmap? get() = frozenFrameState.value

    private fun startPlayback(fromMs: Long) {
        if (disposed) return
        // The old process is cleared under the lock that readLog takes per line, so its log thread
        // stops writing state from here on.
        synchronized(this) { stopProcess() }
        startMs = fromMs.coerceAtLeast(0L)
        embeddedState.value = null
        positionMsState.value = startMs
        playingState.value = true
        errorState.value = null
        seenPlayback = false
        lastFailure = null
        statusTextState.value = "正在启动在线预览…"

        val cmd = FfplayManager.buildCommand(exe, url, headers, title, startMs)
        val proc = try {
            ProcessBuilder(cmd).start()
        } catch (t: Throwable) {
            Log.e("YunX-FfplayPlayer", "ffplay 启动失败: ${t.message}")
            errorState.value = "无法启动 ffplay：${t.message ?: "未知错误"}"
            return
        }
        process = proc
        FfplayManager.registerProcess(proc)

        // The blocking stderr read runs on its own daemon thread instead of a coroutine worker.
        Thread({ readLog(proc) }, "yunx-ffplay-log").apply { isDaemon = true }.start()
        scope.launch { awaitExit(proc) }
        scope.launch { embedWindow(proc) }
    }

    /** 逐行读取 ffplay stderr，去掉 ANSI 控制序列后解析时长、进度与失败信息。 */
    private fun readLog(proc: Process) {
        try {
            proc.errorStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                while (true) {
                    val raw = reader.readLine() ?: break
                    synchronized(this) {
                        // This return leaves readLog entirely, ending the loop for a replaced or
                        // disposed launch.
                        if (disposed || process !== proc) return
                        val text = ANSI.replace(raw, "")

                        DURATION.find(text)?.let { m ->
                            val hours = m.groupValues[1].toLongOrNull() ?: 0L
                            val minutes = m.groupValues[2].toLongOrNull() ?: 0L
                            val seconds = m.groupValues[3].toDoubleOrNull() ?: 0.0
                            // For example, "Duration: 01:02:03.50" gives (3600 + 120) * 1000 +
                            // 3500 = 3723500 ms.
                            durationMsState.value = (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
                        }

                        // For a line containing "12.34 A-V:", the position becomes 12340 ms.
                        POSITION.find(text)?.let { m ->
                            m.groupValues[1].toDoubleOrNull()?.let { t ->
                                positionMsState.value = (t * 1000).toLong()
                                if (!seenPlayback) {
                                    seenPlayback = true
                                    // 已确认开始播放：清掉等待文案。
                                    statusTextState.value = ""
                                }
                            }
                        }

                        // Only the latest matching line is kept. awaitExit uses it as the error
                        // text.
                        if (FAILURE.containsMatchIn(text)) lastFailure = text.trim()
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w("YunX-FfplayPlayer", "ffplay 日志读取结束: ${t.message}")
        }
    }

    /** 等待 ffplay 窗口出现并通过 [FfplayWindowFx.embed] 嵌入宿主窗口；超时则回退为独立窗口。 */
    private suspend fun embedWindow(proc: Process) {
        if (!FfplayManager.isWindows()) {
            // 非 Windows 无法嵌入，ffplay 以独立窗口播放。
            if (process === proc && !disposed) {
                embeddedState.value = false
                frozenFrameState.value = null
                statusTextState.value = "FFplay 已在独立窗口播放"
            }
            return
        }
        val deadline = System.currentTimeMillis() + EMBED_TIMEOUT_MS
        // The loop polls every 60 ms until EMBED_TIMEOUT_MS (5 s) passes. It needs the ffplay
        // window, the host handle and a rectangle all at once.
        while (System.currentTimeMillis() < deadline) {
            if (disposed || process !== proc) return
            val hwnd = FfplayWindowFx.findWindowForProcess(proc.pid())
            val host = FfplayManager.hostWindowHandle(PreviewFullscreen.window)
            val b = boundsState
            if (hwnd != null && host != null && b != null && b[2] > 0 && b[3] > 0) {
                this.hwnd = hwnd
                val ok = FfplayWindowFx.embed(hwnd, host, b[0], b[1], b[2], b[3])
                // embed may run while a new launch or dispose happens, so ownership is checked
                // again before the result is published.
                if (!disposed && process === proc) {
                    embeddedState.value = ok
                    frozenFrameState.value = null
                    if (!ok) {
                        FfplayWindowFx.revealWindow(hwnd)
                        statusTextState.value = "FFplay 已在独立窗口播放（无法嵌入应用窗口）"
                    }
                }
                return
            }
            delay(60)
        }
        // 超时仍未嵌入：回退为独立窗口显示。
        if (!disposed && process === proc) {
            embeddedState.value = false
            frozenFrameState.value = null
            FfplayWindowFx.findWindowForProcess(proc.pid())?.let { FfplayWindowFx.revealWindow(it) }
            statusTextState.value = "FFplay 已在独立窗口播放（未能及时嵌入）"
        }
    }

    fun updateBounds(x: Int, y: Int, w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        // Identical bounds return early, so repeated layout passes do not move the window again.
        boundsState?.let { if (x == it[0] && y == it[1] && w == it[2] && h == it[3]) return }
        boundsState = intArrayOf(x, y, w, h)
        // While embedding is pending, the rectangle is only stored for embedWindow to pick up.
        if (embedded != true) return
        hwnd?.let { FfplayWindowFx.moveWindow(it, x, y, w, h) }
    }

    fun togglePlayPause() {
        playingState.value = !playingState.value
        sendKeyPress(VK_P)
    }

    fun toggleMute() {
        mutedState.value = !mutedState.value
        sendKeyPress(VK_M)
    }

    /** 向 ffplay 窗口发送一次按键（按下与抬起）。 */
    private fun sendKeyPress(vk: Int) {
        // Each call sends a key-down then a key-up, because ffplay acts on a full key press.
        hwnd?.let { h ->
            FfplayWindowFx.sendKey(h, vk, false)
            FfplayWindowFx.sendKey(h, vk, true)
        }
    }

    private suspend fun awaitExit(proc: Process) {
        // If waitFor throws, the method quits without touching state.
        val exit = runCatching { proc.waitFor() }.getOrNull() ?: return
        synchronized(this) {
            // A process that stopProcess already cleared was unregistered there, so only the
            // current process is finalized here.
            if (process !== proc) return
            process = null
        }
        FfplayManager.unregisterProcess(proc)
        playingState.value = false
        if (disposed) return
        if (exit == 0) {
            // After a clean exit, the progress bar is set to the end when the duration is known.
            if (durationMs > 0) positionMsState.value = durationMs
            statusTextState.value = "播放结束"
        } else if (errorState.value == null && !seenPlayback) {
            errorState.value = lastFailure ?: "FFplay 未能开始播放（退出码 $exit）"
        }
    }

    private fun stopProcess() {
        val proc = process ?: return
        process = null
        hwnd = null
        FfplayManager.unregisterProcess(proc)
        runCatching { proc.destroy() }
    }

    fun dispose() {
        // The flag is set before stopping, so every worker's guard fails from this point on.
        disposed = true
        stopProcess()
        scope.cancel()
    }

    private companion object {
        const val EMBED_TIMEOUT_MS = 5_000L

        /** 发给 ffplay 的暂停 / 静音虚拟键码。 */
        const val VK_P = 0x50
        const val VK_M = 0x4D

        /** 去除 stderr 中的 ANSI 控制序列。 */
        val ANSI = Regex("\\x1b\\[[0-9;?]*[A-Za-z]")
        val DURATION = Regex("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        /**
         * Captures the seconds value that precedes "A-V:" or "M-V:" in ffplay's status line.
         */
        val POSITION = Regex("(\\d+\\.\\d+)\\s+[AM]-V:")
        val FAILURE = Regex(
            "(?i)(HTTP error|Server returned|Failed to open|Invalid data found|No such file|" +
                "Connection refused|403 Forbidden|401 Unauthorized|404 Not Found)",
        )
    }
}
