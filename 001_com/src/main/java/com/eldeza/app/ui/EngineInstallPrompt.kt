/*
 * Holds global prompt and download state in state flows and renders it as two dialogs. ask raises
 * a request only when no ffplay path exists and the stored asked flag is unset, and the host
 * composable shows the prompt while that request is non-null. Confirming clears the request and
 * starts a download coroutine in the host's scope. That coroutine publishes progress to
 * downloading, shows a snackbar when it finishes, and increments installed on success, while the
 * progress dialog shows as long as downloading is non-null.
 */
package com.eldeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.ui.components.FadeAlertDialog
import com.eldeza.app.ui.components.formatBytes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * FFmpeg 引擎安装提示的全局状态：需要 ffplay 而引擎不存在时，通过 [request] 通知 UI 弹出安装提示，
 * 下载进度通过 [downloading] 报告。
 */
object EngineInstallPrompt {

    /**
     * Null means no prompt; a non-null value makes the host show the install dialog.
     */
    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request.asStateFlow()

    /**
     * Null means idle; set to Downloading(0, 0) before launching so the progress dialog appears
     * immediately.
     */
    private val _downloading = MutableStateFlow<Downloading?>(null)
    val downloading: StateFlow<Downloading?> = _downloading.asStateFlow()

    /** 下载成功的累计次数——订阅方据此重新检测引擎是否可用。值本身不重要，只用于触发新的收集。 */
    private val _installed = MutableStateFlow(0)
    val installed: StateFlow<Int> = _installed.asStateFlow()

    /**
     * The running download, cleared in the finally block so a later startDownload can launch
     * again.
     */
    private var job: Job? = null

    /**
     * 用户触发需要 ffplay 的操作（预览 / 合轨）时调用——当前没有 ffplay 且尚未询问过时，
     * 记下 ffmpegEngineAsked 并发出一次提示。
     * 返回 true 表示发出了提示，false 表示引擎已存在或已询问过，调用方应该走正常流程。
     */
    fun ask(reason: Reason): Boolean {
        // A found engine path returns before the settings flag is read or written, so the flag
        // stays untouched.
        if (FfplayManager.currentPath() != null) return false
        val repository = SettingsRepository()
        if (repository.ffmpegEngineAsked) return false
        // Written before emitting, so a second call returns false even if the user never answers
        // the dialog.
        repository.ffmpegEngineAsked = true
        _request.value = Request(reason)
        return true
    }

    /** 清掉当前请求，但不重置 ffmpegEngineAsked。 */
    fun dismiss() {
        _request.value = null
    }

    /** 开始下载引擎；已有下载进行中时不重复启动。结束时给 Snackbar 提示，成功后递增 [installed]。 */
    fun startDownload(scope: CoroutineScope) {
        // A call while a job is active is ignored and keeps the existing progress state.
        if (job?.isActive == true) return
        _downloading.value = Downloading(0, 0)
        job = scope.launch {
            try {
                // download yields a Result; the callback reports bytes read and total, e.g. 30MB
                // read of 60MB total shows half progress.
                val result = FfplayManager.download { read, total ->
                    _downloading.value = Downloading(read, total)
                }
                result.onSuccess {
                    SnackbarController.show("FFmpeg 已就绪，视频预览与合轨将使用它")
                    // 触发订阅方重新检测引擎
                    _installed.value = _installed.value + 1
                }.onFailure { e ->
                    SnackbarController.show("引擎下载失败：${e.message ?: "未知错误"}")
                }
            } catch (e: CancellationException) {
                // Rethrown after the snackbar so the coroutine ends as cancelled instead of
                // completing normally.
                SnackbarController.show("已取消引擎下载")
                throw e
            } finally {
                // Runs on success, failure and cancellation, hiding the progress dialog and
                // allowing a new download.
                _downloading.value = null
                job = null
            }
        }
    }

    fun cancelDownload() {
        job?.cancel()
    }

    /** 触发引擎下载的来源。 */
    enum class Reason { PREVIEW, MERGE }

    data class Request(val reason: Reason)

    /**
     * read and total are byte counts; the host treats a total of 0 or less as unknown.
     */
    data class Downloading(val read: Long, val total: Long)
}

/**
 * Hosts the FFmpeg install prompt and the download progress dialog.
 */
@Composable
fun EngineInstallPromptHost() {
    val req by EngineInstallPrompt.request.collectAsState()
    val dl by EngineInstallPrompt.downloading.collectAsState()
    // Downloads run in this composition scope, so leaving the composition cancels them.
    val scope = rememberCoroutineScope()

    // The two dialogs are independent; confirming clears req before setting dl, so normally only
    // one shows.
    req?.let { r ->
        FadeAlertDialog(
            visible = true,
            // Dismissing means "don't install now".
            onDismissRequest = { EngineInstallPrompt.dismiss() },
            title = { Text("FFmpeg") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    val msg = when (r.reason) {
                        EngineInstallPrompt.Reason.PREVIEW ->
                            "检测到本机没有 FFmpeg，视频预览将使用内置解码：起播较慢、拖动进度会重新缓冲。"
                        EngineInstallPrompt.Reason.MERGE ->
                            "检测到本机没有 FFmpeg，本次合轨仍会用内置方式完成（不影响这次下载）。"
                    }
                    Text(msg, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "下载 FFmpeg 精简版（约 50–90MB）到本应用私有目录：只给本应用使用，不会改动系统环境变量。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    EngineInstallPrompt.dismiss()
                    EngineInstallPrompt.startDownload(scope)
                }) {
                    Text("立即下载")
                }
            },
            dismissButton = {
                TextButton(onClick = { EngineInstallPrompt.dismiss() }) {
                    Text("暂不安装")
                }
            },
        )
    }

    dl?.let { d ->
        // Not dismissible while in progress (onDismissRequest is a no-op; no dismiss button).
        FadeAlertDialog(
            visible = true,
            onDismissRequest = {},
            title = { Text("正在下载 FFmpeg") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Progress is read divided by total, clamped to 0..1, e.g. 45MB of 90MB gives
                    // 0.5; an unknown total shows 0.
                    LinearProgressIndicator(
                        progress = { if (d.total > 0) (d.read.toFloat() / d.total).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // A known total shows read and total, an unknown total with data shows bytes
                    // so far, and nothing read yet shows the mirror-selection message.
                    val text = if (d.total > 0) {
                        "${formatBytes(d.read)} / ${formatBytes(d.total)}"
                    } else if (d.read > 0) {
                        "已下载 ${formatBytes(d.read)}"
                    } else {
                        "正在测速并选择最快镜像…"
                    }
                    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = {}, enabled = false) {
                    // The only button is disabled, so the dialog closes only when downloading
                    // returns to null.
                    Text("下载中…")
                }
            },
        )
    }
}
