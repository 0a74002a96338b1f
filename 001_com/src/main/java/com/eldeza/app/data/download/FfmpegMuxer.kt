/*
 * Merges one video file and one audio file into a single MP4 by running an external ffmpeg binary
 * with stream copy, and reports the result as a Boolean instead of throwing. mux checks its
 * inputs, builds the command and runs the process with its output sent to a temporary log beside
 * the output file. It then waits up to the timeout and accepts the result only on a zero exit code
 * with non-empty output.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 用系统里的 ffmpeg **无损**合并"分离视频"+"分离音频"为单文件 MP4 (`-c copy`,
 * 不重新编码)。给只提供"视频流 + 音频流"双轨的平台用。
 *
 * 找不到 ffmpeg 或输入缺失时返回 false。
 */
object FfmpegMuxer {

    private const val TAG = "YunX-FfmpegMux"
    /** 单次合并最长允许时间(秒)。 */
    private const val MUX_TIMEOUT_SECONDS = 600L

    /**
     * 调用 ffmpeg 合并 [video] + [audio] 为 [out].
     *
     * @param onProgress 进度回调 0f..1f;ffmpeg 命令行不方便拿实时进度,粒度只 0/1。
     * @return true 表示合并成功 [out] 可用;false 失败 [out] 可能不完整或不存在,调用方应清理
     */
    fun mux(
        video: File,
        audio: File,
        out: File,
        onProgress: (Float) -> Unit = {},
    ): Boolean {
        // If no ffmpeg binary is located, the method returns false before touching any file, and
        // onProgress is never called.
        val ffmpeg = FfplayManager.locateFfmpeg() ?: return false
        if (!video.isFile || video.length() == 0L || !audio.isFile || audio.length() == 0L) {
            Log.w(TAG, "合轨输入缺失或为空 video=${video.absolutePath} audio=${audio.absolutePath}")
            return false
        }
        onProgress(0f)
        out.parentFile?.mkdirs()
        // Deleting any earlier output first means the size check after exit judges only what this
        // run wrote.
        out.runCatching { delete() }

        val cmd = listOf(
            ffmpeg.absolutePath,
            "-hide_banner",
            "-loglevel", "error",
            "-y",
            "-i", video.absolutePath,
            "-i", audio.absolutePath,
            "-map", "0:v:0",
            "-map", "1:a:0",
            "-c", "copy",
            // faststart 把 MOOV 移到文件前面
            "-movflags", "+faststart",
            out.absolutePath,
        )

        // stdout/stderr 合并写入临时日志,失败时取末尾用于诊断
        val logFile = File(out.parentFile ?: File(System.getProperty("java.io.tmpdir")), "ffmpeg-mux-${System.currentTimeMillis()}.log")
        // Exceptions from starting or waiting become false through getOrDefault, after onFailure
        // logs their message.
        return runCatching {
            try {
                val proc = ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .redirectOutput(logFile)
                    .start()
                val exited = try {
                    proc.waitFor(MUX_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    proc.destroyForcibly()
                    // The interrupt flag is restored before rethrowing, so callers can still see
                    // the interruption.
                    Thread.currentThread().interrupt()
                    throw e
                }
                if (!exited) {
                    proc.destroyForcibly()
                    Log.w(TAG, "ffmpeg 合轨超时（${MUX_TIMEOUT_SECONDS}s）")
                    return@runCatching false
                }
                val code = proc.exitValue()
                // A zero exit code alone is not accepted; a missing or empty output file also
                // counts as failure.
                if (code != 0 || !out.isFile || out.length() == 0L) {
                    val log = logFile.runCatching { readText() }.getOrNull().orEmpty()
                    // Only the last 600 characters of the log are logged.
                    Log.w(TAG, "ffmpeg 合轨失败 code=$code：${log.takeLast(600)}")
                    return@runCatching false
                }
                onProgress(1f)
                true
            } finally {
                // This runs on success, failure and timeout alike, so the log file is not left
                // behind.
                logFile.runCatching { delete() }
            }
        }.onFailure {
            Log.w(TAG, "ffmpeg 合轨异常：${it.message}")
        }.getOrDefault(false)
    }
}
