package com.eldeza.app.data.preview

import com.eldeza.app.data.download.HlsRequestPolicy
import com.eldeza.app.util.Log
import java.io.File
import java.util.UUID

private const val TAG = "YunX-Preview"

/** 前缀字节数 */
private const val PROLOGUE_BYTES = 8L * 1024 * 1024

/** 头部扫描上限 */
private const val HEAD_SCAN_LIMIT = 4L * 1024 * 1024

/** 等待可播放的超时（毫秒） */
private const val READY_TIMEOUT_MS = 20_000L

/** 轮询间隔（毫秒） */
private const val POLL_MS = 50L

private const val MAX_REDIRECTS = 5

/**
 * 单条视频的预览会话，包装一个写入临时目录的 [DownloadJob]。
 *
 *  - [prepare] 同步执行，阻塞直到下载可播放或超时。
 *  - [uri] 指向本地临时 mp4 文件。
 *  - 切换条目时调 [cancel] 释放。
 */
class Mp4PreviewSession private constructor(
    val file: File,
    private val job: DownloadJob,
) {
    /** 本地临时 mp4 文件的 `file://` URI，作为预览视频源 */
    val uri: String = file.toURI().toString()

    /** 取消下载任务。 */
    fun cancel() {
        job.cancel()
    }

    companion object {
        private fun previewDirectory(): File =
            File(System.getProperty("java.io.tmpdir"), "yunx-preview")

        /**
         * 创建预览会话并阻塞至可播放。地址被拒绝、超时或出错时返回 null。
         */
        fun prepare(sourceUrl: String, headers: Map<String, String>): Mp4PreviewSession? {
            // A null from the policy means the source is rejected, so no directory, file or job is
            // created.
            val initialUrl = HlsRequestPolicy.initialUrl(sourceUrl) ?: run {
                Log.w(TAG, "拒绝非 HTTPS 的 MP4 预览源")
                return null
            }
            // Any exception from creating the directory or file, or from starting or waiting on
            // the job, is logged and turned into null.
            return runCatching {
                val dir = previewDirectory().also { it.mkdirs() }
                deleteStaleFiles(dir)
                val file = File(dir, "preview-${UUID.randomUUID()}.mp4")
                val job = DownloadJob(initialUrl, headers, file)
                job.start()
                // Polls every 50 ms for up to 20,000 ms (about 400 checks) on the calling thread.
                if (job.awaitPlayable(READY_TIMEOUT_MS, POLL_MS)) {
                    Mp4PreviewSession(file, job)
                } else {
                    // On timeout the job is cancelled, so no download keeps running with no
                    // session to cancel it.
                    job.cancel()
                    null
                }
            }.onFailure { t ->
                Log.e(TAG, "MP4 预览会话创建失败: ${t::class.simpleName} ${t.message}")
            }.getOrNull()
        }

        private fun deleteStaleFiles(file: File) {
            // Uses the same 24-hour cutoff as the HLS session, over the same directory.
            val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            file.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) {
                    runCatching { file.delete() }
                }
            }
        }
    }
}
