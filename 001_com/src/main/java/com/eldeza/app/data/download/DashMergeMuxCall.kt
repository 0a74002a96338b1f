package com.eldeza.app.data.download

import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.ui.EngineInstallPrompt
import com.eldeza.app.util.Log
import java.io.File

/**
 * 调用封装工具合轨。优先用外置 ffmpeg；
 * 缺失时弹「下载 ffmpeg」对话框，并回退到内置 Java 合轨（[DashMuxer]）。
 *
 * 用 [EngineInstallPrompt] 提示下载 ffmpeg（合轨原因）。
 */
internal class DashMergeMuxCall(
    private val id: Long,
    private val videoFile: File,
    private val audioFile: File,
    private val mergedFile: File,
    private val onMuxRatio: (Float) -> Unit,
) {
    /**
     * 调用 ffmpeg 合轨逻辑：优先 ffmpeg；缺失则弹窗并回退内置 Java 合轨。
     */
    fun run(): Boolean {
        // A null result means no external ffmpeg was found, so only the built-in Java muxer is
        // used.
        val ffmpeg = FfplayManager.locateFfmpeg()
        return if (ffmpeg != null) {
            Log.d("YunX-DL", "dashMergeDownload: id=$id 使用 ffmpeg 合轨 ${ffmpeg.absolutePath}")
            // 用 ffmpeg 合轨；失败才退内置 Java 合轨。
            if (FfmpegMuxer.mux(videoFile, audioFile, mergedFile, onMuxRatio)) true
            else {
                // The fallback gets the same output file and progress callback as the failed
                // ffmpeg attempt.
                Log.w("YunX-DL", "dashMergeDownload: id=$id ffmpeg 合轨失败，退回内置 Java 合轨")
                DashMuxer.mux(videoFile, audioFile, mergedFile, onMuxRatio)
            }
        } else {
            // 缺 ffmpeg：提示下载（带合轨原因）+ 回退内置 Java 合轨。
            EngineInstallPrompt.ask(EngineInstallPrompt.Reason.MERGE)
            // The prompt comes before muxing, and its result does not change which muxer runs
            // here.
            DashMuxer.mux(videoFile, audioFile, mergedFile, onMuxRatio)
        }
    }
}
