/*
 * Turns an HLS playlist into a growing local .mp4 file for preview playback. prepare checks the
 * URL and probes a streamer. It then writes the ready prefix on the caller's thread, and only
 * after that builds the session and starts a daemon writer that resumes from the consumed
 * position. The writer thread and cancel share the output stream, the file and the volatile
 * cancelled flag, and both delete the file once that flag is set.
 */
package com.eldeza.app.data.preview

import com.eldeza.app.data.download.HlsRequestPolicy
import com.eldeza.app.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

/**
 * 单条 HLS 预览会话：把 fMP4 流写入一个临时 .mp4 文件，供本地 `file://` 播放。
 *
 * 工作方式：
 *  1. [prepare] 同步写入就绪前缀，返回本会话；
 *  2. 后台 [Thread] 从已消费位置续写剩余部分，结束后 [OutputStream.close]。
 * 关闭时 [cancel] 停掉续写并删除本地文件。
 */
class HlsPreviewSession private constructor(
    val file: File,
    private val streamer: HlsFmp4Streamer,
    private val consumed: Int,
    private val out: OutputStream,
) {
    /** 本地 `file://` URI，作为预览视频源 */
    val uri: String = file.toURI().toString()

    /**
     * Volatile because cancel sets it on the caller's thread while the writer thread reads it to
     * decide whether to log and delete.
     */
    @Volatile
    private var cancelled = false
    private var writer: Thread? = null

    private fun startWriter() {
        writer = Thread({ runWriter(this) }, "preview-hls-writer").apply {
            isDaemon = true
            start()
        }
    }

    /** 停止续写并删除临时预览文件。幂等。 */
    fun cancel() {
        if (cancelled) return
        // Set before closing the stream, so the exception the writer then gets from the closed
        // stream counts as cancellation and is not logged.
        cancelled = true
        runCatching { out.close() }
        // Waits at most 1000 ms for the writer. The delete below runs even if the writer is still
        // going, and the writer's finally block deletes again.
        runCatching { writer?.join(1000) }
        runCatching { file.delete() }
    }

    /** 从 consumed 续写剩余段直到写完或取消 */
    private fun runWriter(session: HlsPreviewSession) {
        try {
            session.streamer.writeRemaining(session.out, session.consumed)
        } catch (t: Throwable) {
            if (!session.cancelled) Log.w(TAG, "预览续写中断: ${t.message}")
        } finally {
            runCatching { session.out.close() }
            if (session.cancelled) runCatching { session.file.delete() }
        }
    }

    companion object {
        private const val TAG = "YunX-Preview"

        private fun previewDirectory(): File =
            File(System.getProperty("java.io.tmpdir"), "yunx-preview")

        /**
         * 同步准备一条 HLS 预览会话：校验地址、探测并写入就绪前缀，随后启动后台续写。
         * 地址被拒绝、探测失败或出错时返回 null。
         */
        fun prepare(playlistUrl: String, headers: Map<String, String>): HlsPreviewSession? {
            val url = HlsRequestPolicy.initialUrl(playlistUrl) ?: run {
                Log.w(TAG, "拒绝非 HTTPS 的 HLS 预览源")
                return null
            }
            val streamer = HlsFmp4Streamer.prepare(url, headers) ?: return null
            return runCatching {
                val dir = previewDirectory().also { it.mkdirs() }
                deleteStaleFiles(dir)
                val file = File(dir, "preview-${UUID.randomUUID()}.mp4")
                val out = FileOutputStream(file)
                try {
                    // The returned count is the position runWriter resumes from, so the writer is
                    // started only after this call returns.
                    val consumed = streamer.writePrologue(out)
                    HlsPreviewSession(file, streamer, consumed, out).also { it.startWriter() }
                } catch (t: Throwable) {
                    // Releases the handle and removes the partial file before rethrowing, so
                    // runCatching logs the failure and prepare returns null.
                    runCatching { out.close() }
                    runCatching { file.delete() }
                    throw t
                }
            }.onFailure { t ->
                Log.e(TAG, "HLS 预览会话创建失败: ${t::class.simpleName} ${t.message}")
            }.getOrNull()
        }

        private fun deleteStaleFiles(file: File) {
            // Removes files older than 24 hours (86,400,000 ms) from the preview directory, which
            // the MP4 sessions also use.
            val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            file.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) {
                    runCatching { file.delete() }
                }
            }
        }
    }
}
