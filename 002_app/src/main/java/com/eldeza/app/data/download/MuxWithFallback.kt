/*
 * Merges separate video and audio files into mergedFile, trying ffmpeg first and otherwise the
 * built-in DashMuxer, whose result is returned.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.ui.EngineInstallPrompt
import com.eldeza.app.util.Log
import java.io.File

/**
 * 合轨：优先 ffmpeg，失败时回退到内置 Java 合轨；缺少 ffmpeg 时提示安装引擎后使用内置合轨。
 */
internal fun muxWithFallback(
    id: Long,
    videoFile: File,
    audioFile: File,
    mergedFile: File,
    onMuxRatio: (Float) -> Unit
): Boolean {
    val ffmpeg = FfplayManager.locateFfmpeg()
    if (ffmpeg != null) {
        Log.d(
            "YunX-DL",
            "dashMergeDownload: id=$id 使用 ffmpeg 合轨 ${ffmpeg.absolutePath}"
        )
        val ok = FfmpegMuxer.mux(
            video = videoFile,
            audio = audioFile,
            out = mergedFile,
            onProgress = onMuxRatio
        )
        // Only a successful ffmpeg run returns early; a failure is logged and falls through to
        // DashMuxer.
        if (ok) return true
        Log.w(
            "YunX-DL",
            "dashMergeDownload: id=$id ffmpeg 合轨失败，退回内置 Java 合轨"
        )
    } else {
        // Without ffmpeg the user is prompted to install the engine, then merging continues with
        // DashMuxer.
        EngineInstallPrompt.ask(EngineInstallPrompt.Reason.MERGE)
    }
    return DashMuxer.mux(
        video = videoFile,
        audio = audioFile,
        out = mergedFile,
        onProgress = onMuxRatio
    )
}
