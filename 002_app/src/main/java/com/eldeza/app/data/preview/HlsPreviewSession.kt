/*
 * Builds a video preview backed by a local temp file. prepare validates the URL, obtains a
 * streamer, creates a uniquely named file in the shared preview directory and writes the prologue
 * synchronously. A daemon thread then writes the rest, while the caller already has the file URI.
 * The output stream is shared between that thread and cancel. cancel sets the volatile flag before
 * closing the stream, so the writer's resulting failure is not logged and the file gets deleted.
 */
package com.eldeza.app.data.preview

import com.eldeza.app.data.download.HlsRequestPolicy
import com.eldeza.app.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

/**
 * HLS 预览会话：先同步写入开头部分，再由后台线程把其余内容续写到临时文件，
 * 同时交出该文件的 file: URI。
 */
class HlsPreviewSession private constructor(
    val file: File,
    private val streamer: HlsFmp4Streamer,
    private val consumed: Int,
    private val out: OutputStream,
) {
    val uri: String = file.toURI().toString()

    /**
     * Volatile because cancel sets it on the caller's thread, while the writer thread reads it in
     * its catch and finally blocks.
     */
    @Volatile
    private var cancelled = false
    private var writer: Thread? = null

    private fun startWriting() {
        // The writer resumes from the `consumed` value returned by writePrologue. However the
        // thread ends, it closes the stream, and it deletes the file only if cancel ran.
        val thread = Thread({
            try {
                streamer.writeRemaining(out, consumed)
            } catch (t: Throwable) {
                if (!cancelled) {
                    Log.w(TAG, "预览续写中断: ${t.message}")
                }
            } finally {
                runCatching { out.close() }
                if (cancelled) {
                    runCatching { file.delete() }
                }
            }
        }, "preview-hls-writer")
        // Daemon, so an unfinished write does not keep the JVM alive.
        thread.isDaemon = true
        thread.start()
        writer = thread
    }

    /** 销毁预览：停止续写并删除临时文件。 */
    fun cancel() {
        if (cancelled) return
        cancelled = true
        // The stream is closed before the join so the writer's next write fails and the thread can
        // finish within the one-second wait. The file is deleted afterwards even if the thread is
        // still running.
        runCatching { out.close() }
        writer?.let { runCatching { it.join(1_000) } }
        runCatching { file.delete() }
    }

    companion object {
        private const val TAG = "YunX-Preview"

        private val cacheDir: File
            get() = File(System.getProperty("java.io.tmpdir"), "yunx-preview")

        /**
         * Returns null if the URL is rejected, the streamer cannot be prepared, or any file step
         * throws. If the failure comes after the file is opened, the file is closed and deleted
         * before rethrowing, so no partial file remains.
         */
        fun prepare(playlistUrl: String, headers: Map<String, String>): HlsPreviewSession? {
            val url = HlsRequestPolicy.initialUrl(playlistUrl) ?: run {
                Log.w(TAG, "拒绝非 HTTPS 的 HLS 预览源")
                return null
            }
            val streamer = HlsFmp4Streamer.prepare(url, headers) ?: return null
            return runCatching {
                val dir = cacheDir.apply { mkdirs() }
                sweepStaleFiles(dir)
                val target = File(dir, "preview-${UUID.randomUUID()}.mp4")
                val out = FileOutputStream(target)
                try {
                    val consumed = streamer.writePrologue(out)
                    HlsPreviewSession(target, streamer, consumed, out).also { it.startWriting() }
                } catch (t: Throwable) {
                    runCatching { out.close() }
                    runCatching { target.delete() }
                    throw t
                }
            }.onFailure { t ->
                Log.e(TAG, "HLS 预览会话创建失败: ${t::class.simpleName} ${t.message}")
            }.getOrNull()
        }

        private fun sweepStaleFiles(dir: File) {
            // Removes files whose last-modified time is older than 24 hours (86,400,000 ms).
            // Mp4PreviewSession uses the same directory, so its files are swept here too.
            val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) {
                    runCatching { file.delete() }
                }
            }
        }
    }
}
