/*
 * Shows a one-time prompt asking whether to install the FFmpeg engine, then runs the download and
 * publishes its state as flows. ask sets request, and the UI clears it with dismiss. startDownload
 * runs one coroutine at a time: it feeds progress into downloading, raises installed on success
 * and clears the progress in finally. cancelDownload cancels that job.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.data.prefs.SettingsRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * FFmpeg 引擎安装确认。
 * - 首次触发只问一次，之后不再打扰
 */
object EngineInstallPrompt {
    enum class Reason {
        PREVIEW, MERGE
    }

    data class Request(val reason: Reason)
    data class Downloading(val read: Long, val total: Long) {}

    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request.asStateFlow()
    internal val _downloading = MutableStateFlow<Downloading?>(null)

    /** 进行中的下载进度，null = 未下载 */
    val downloading: StateFlow<Downloading?> = _downloading.asStateFlow()
    internal val _installed = MutableStateFlow(0)

    /** 每次下载成功 +1 */
    val installed: StateFlow<Int> = _installed.asStateFlow()
    private var job: Job? = null

    /**
     * 仅当引擎未安装且从未询问过时才弹窗。返回是否已弹。
     */
    fun ask(reason: Reason): Boolean {
        // If the engine path already exists, it returns without setting the asked flag.
        if (FfplayManager.currentPath() != null) {
            return false
        }
        val repo = SettingsRepository()
        if (repo.ffmpegEngineAsked) {
            return false
        }
        // The flag is stored before the request is shown, so it is set even if the prompt is never
        // answered.
        repo.ffmpegEngineAsked = true   // 无论选"下载"还是"暂不"，都不再追问
        _request.value = Request(reason)
        return true
    }

    fun dismiss() {
        _request.value = null
    }

    fun startDownload(scope: CoroutineScope) {
        // A second call while the job is active does nothing.
        if (job?.isActive == true) {
            return
        }
        _downloading.value = Downloading(0, 0)
        job = scope.launch {
            try {
                FfplayManager.download { r, t -> _downloading.value = Downloading(r, t) }
                    .onSuccess {
                        SnackbarController.show("FFmpeg 已就绪，视频预览与合轨将使用它")
                        // The counter changes on every success, so each success emits a new value
                        // even though StateFlow drops repeated equal values.
                        _installed.value += 1
                    }
                    .onFailure {
                        SnackbarController.show("引擎下载失败：${it.message ?: "未知错误"}")
                    }
            } catch (c: CancellationException) {
                // Rethrowing keeps the coroutine cancelled and not completed normally.
                SnackbarController.show("已取消引擎下载"); throw c
            } finally {
                // This runs on success, failure and cancel alike, so a later startDownload is not
                // blocked.
                _downloading.value = null; job = null
            }
        }
    }

    fun cancelDownload() {
        job?.cancel()
    }
}
