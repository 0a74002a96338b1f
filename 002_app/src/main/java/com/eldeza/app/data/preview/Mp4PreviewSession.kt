/*
 * Prepares an MP4 preview by starting a DownloadJob that writes to a uniquely named file in the
 * same temp directory used for HLS previews. A session is returned only once the job reports the
 * file playable. Otherwise the job is cancelled and null is returned. cancel only forwards to the
 * job and removes no file here; stale files are cleared by the 24-hour sweep on a later prepare.
 */
package com.eldeza.app.data.preview

import com.eldeza.app.data.download.HlsRequestPolicy
import com.eldeza.app.util.Log
import java.io.File
import java.util.UUID

/**
 * MP4 渐进下载预览会话：后台下载到临时文件，可播放后交出该文件的 file: URI。
 */
class Mp4PreviewSession private constructor(
    val file: File,
    private val job: DownloadJob,
) {
    val uri: String = file.toURI().toString()

    /** 销毁预览：停止下载。 */
    fun cancel() {
        job.cancel()
    }

    companion object {
        private val cacheDir: File
            get() = File(System.getProperty("java.io.tmpdir"), "yunx-preview")

        fun prepare(sourceUrl: String, headers: Map<String, String>): Mp4PreviewSession? {
            val url = HlsRequestPolicy.initialUrl(sourceUrl) ?: run {
                Log.w(TAG, "拒绝非 HTTPS 的 MP4 预览源")
                return null
            }
            return runCatching {
                val dir = cacheDir.apply { mkdirs() }
                sweepStaleFiles(dir)
                val target = File(dir, "preview-${UUID.randomUUID()}.mp4")
                val job = DownloadJob(url, headers, target)
                job.start()
                // Both a false result and any exception yield null. On false the job is stopped
                // first, so the download is not left running without an owner.
                if (job.awaitPlayable(20_000L, 50L)) {
                    Mp4PreviewSession(target, job)
                } else {
                    job.cancel()
                    null
                }
            }.onFailure { t ->
                Log.e(TAG, "MP4 预览会话创建失败: ${t::class.simpleName} ${t.message}")
            }.getOrNull()
        }

        private fun sweepStaleFiles(dir: File) {
            val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) {
                    runCatching { file.delete() }
                }
            }
        }
    }
}

/**
 * File-level TAG used by this companion, separate from the private TAG inside HlsPreviewSession.
 */
private const val TAG = "YunX-Preview"
