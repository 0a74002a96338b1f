package com.eldeza.app.ui.components

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadPreview(
    shown: VideoMedia,
    errorState: MutableState<String?>,
    sourceState: MutableState<PreviewSource?>
) {
    // Preparation always runs to completion; a source that arrives after the effect was cancelled is closed.
    var prepared: PreviewSource? = null
    val result = try {
        withContext(Dispatchers.IO + NonCancellable) { runCatching { prepareSource(shown).also { prepared = it } } }
    } catch (e: CancellationException) {
        prepared?.close()
        throw e
    }
    // Cancellation can still land after withContext returns, so the scope is rechecked before any
    // state is written.
    if (!isActive) {
        result.getOrNull()?.close()
        return
    }
    // A null source becomes the unavailable message; only thrown errors are logged.
    result.onSuccess { source ->
        source?.let { setSource(sourceState, it) } ?: (setError(errorState, "该视频暂时无法在线预览"))
    }.onFailure { e ->
        Log.e("YunX-VideoPreview", "预览源准备失败: ${e.message}")
        setError(errorState, "视频预览失败：${e.message ?: "未知错误"}")
    }
}
