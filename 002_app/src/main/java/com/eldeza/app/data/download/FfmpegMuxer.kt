/*
 * Runs ffmpeg as a child process to combine a video-only file and an audio-only file into one MP4,
 * or to rewrap a single file as MP4, copying streams without re-encoding. Each public call checks
 * that ffmpeg was found and that the inputs are non-empty, asks ffprobe for the input duration,
 * then passes an argument list to runFfmpeg. runFfmpeg starts the process, reads progress from its
 * stdout on a daemon thread, and judges success by exit code and output size. Progress values run
 * from 0 to 1.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * ffmpeg 子进程封装：把「纯视频」+「纯音频」合轨为一个 MP4，或把单个输入重封装为 MP4。
 *
 * 用 [FfplayManager.locateFfmpeg] 定位的 ffmpeg，`-c copy` 不转码。
 */
object FfmpegMuxer {
    private const val TAG = "YunX-FfmpegMux"

    /**
     * A single ffmpeg run that has not exited after 600 seconds is killed and counted as failed.
     */
    private const val MUX_TIMEOUT_SECONDS = 600L  // 单次合轨/重封装硬超时

    /**
     * 把纯视频流 + 纯音频流合轨后输出到 [out]。已存在的 [out] 会被覆盖。
     * @param video 纯视频输入流文件
     * @param audio 纯音频输入流文件
     * @param out 输出 MP4 路径
     * @return 成功 true；ffmpeg 不可用 / 输入缺失 / 超时 / 退出码非 0 / 输出为空 / 异常，false
     */
    fun mux(
        video: File,
        audio: File,
        out: File,
        onProgress: (Float) -> Unit = {},
    ): Boolean {
        val exe = FfplayManager.locateFfmpeg() ?: return false
        if (!video.isFile || video.length() == 0L || !audio.isFile || audio.length() == 0L) {
            Log.w(TAG, "合轨输入缺失或为空 video=${video.absolutePath} audio=${audio.absolutePath}")
            return false
        }
        // This selects the first video stream of the first file and the first audio stream of the
        // second, so any audio in the video file or video in the audio file is dropped.
        val inputs = listOf(
            "-i", video.absolutePath,
            "-i", audio.absolutePath,
            "-map", "0:v:0",
            "-map", "1:a:0",
        )
        // The duration is probed from the video input only; if it comes back as 0, progress goes
        // from 0 straight to 1.
        return runFfmpeg(exe, inputs, out, probeDurationUs(exe, video), "合轨", onProgress)
    }

    /**
     * 把 [input] 重封装为 MP4 输出到 [out]。
     *
     * `-c copy` 不转码，只改变容器。
     */
    fun remuxToMp4(
        input: File,
        out: File,
        onProgress: (Float) -> Unit = {},
    ): Boolean {
        val exe = FfplayManager.locateFfmpeg() ?: return false
        if (!input.isFile || input.length() == 0L) {
            Log.w(TAG, "重封装输入缺失或为空: ${input.absolutePath}")
            return false
        }
        return runFfmpeg(
            exe,
            listOf("-i", input.absolutePath),
            out,
            probeDurationUs(exe, input),
            "重封装",
            onProgress,
        )
    }

    private fun runFfmpeg(
        exe: File,
        inputs: List<String>,
        out: File,
        totalUs: Long,
        label: String,
        onProgress: (Float) -> Unit,
    ): Boolean {
        // Reporting 0 first and deleting any old output means the size check after exit cannot
        // pass on a leftover file.
        onProgress(0f)
        out.parentFile?.mkdirs()
        runCatching { out.delete() }
        val command = buildList {
            add(exe.absolutePath)
            // -progress pipe:1 writes key=value lines to stdout for the reader thread, while
            // -loglevel error limits stderr to errors, which are appended to a per-run log file.
            addAll(listOf("-hide_banner", "-loglevel", "error", "-nostats", "-progress", "pipe:1", "-y"))
            addAll(inputs)
            addAll(listOf("-c", "copy", "-movflags", "+faststart", out.absolutePath))
        }
        // The log sits next to the output, or in the JVM temp directory when the output has no
        // parent. It is deleted in the finally block after any failure tail has been logged.
        val errorLog = File(out.parentFile ?: File(System.getProperty("java.io.tmpdir")), "ffmpeg-mux-${System.currentTimeMillis()}.log")
        return runCatching {
            val proc = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.appendTo(errorLog)).start()
            // 读取 -progress 输出，按已处理时长 / 总时长上报进度
            val progressThread = Thread {
                runCatching {
                    proc.inputStream.bufferedReader().forEachLine { line ->
                        if (!line.startsWith("out_time_us=") && !line.startsWith("out_time_ms=")) return@forEachLine
                        val outTimeUs = line.substringAfter('=').trim().toLongOrNull() ?: return@forEachLine
                        if (totalUs <= 0L || outTimeUs <= 0L) return@forEachLine
                        onProgress((outTimeUs.toFloat() / totalUs.toFloat()).coerceIn(0f, 1f))
                    }
                }
            }.apply { isDaemon = true; start() }
            try {
                if (!proc.waitFor(MUX_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    proc.destroyForcibly()
                    Log.w(TAG, "ffmpeg $label 超时（${MUX_TIMEOUT_SECONDS}s）")
                    return@runCatching false
                }
                // Waiting up to one second lets the reader handle its last lines before the final
                // 1 is reported.
                progressThread.join(1_000)
                val code = proc.exitValue()
                // An exit code of 0 is not enough on its own; a missing or empty output also
                // fails, and the last 600 characters of the error log are logged.
                if (code != 0 || !out.isFile || out.length() == 0L) {
                    val tail = runCatching { errorLog.readText() }.getOrDefault("")
                    Log.w(TAG, "ffmpeg $label 失败 code=$code：${tail.takeLast(600)}")
                    return@runCatching false
                }
                onProgress(1f)
                true
            } catch (e: InterruptedException) {
                proc.destroyForcibly()
                Thread.currentThread().interrupt()
                throw e
            } finally {
                runCatching { errorLog.delete() }
            }
        }.getOrElse {
            Log.w(TAG, "ffmpeg $label 异常：${it.message}")
            false
        }
    }

    /** 用同目录的 ffprobe 读取时长（微秒）；ffprobe 不存在或解析失败时返回 0。 */
    private fun probeDurationUs(ffmpeg: File, video: File): Long {
        // Only ffprobe.exe beside the ffmpeg executable is tried; a result of 0 means the duration
        // is unknown.
        val ffprobe = File(ffmpeg.parentFile, "ffprobe.exe").takeIf(File::isFile) ?: return 0L
        return runCatching {
            val process = ProcessBuilder(
                ffprobe.absolutePath, "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", video.absolutePath,
            ).redirectErrorStream(true).start()
            // The first line that parses as a number of seconds is used, so 12.5 becomes 12500000
            // microseconds.
            val text = process.inputStream.bufferedReader().readText().trim()
            process.waitFor(10, TimeUnit.SECONDS)
            (text.lineSequence().mapNotNull { it.trim().toDoubleOrNull() }.firstOrNull() ?: return@runCatching 0L)
                .let { (it * 1_000_000.0).toLong() }
        }.getOrDefault(0L)
    }
}
