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

/**
 * 准备在线预览源并写入状态；准备过程在 IO 上执行，异常被捕获为 Result。
 *
 * 准备段包在 NonCancellable 中，已开始的准备一定跑完，得到的句柄一定被交出：
 *  - 协程仍活跃 → 写入状态；
 *  - 协程已取消 → 立即关闭句柄，不写状态；
 *  - 返回 null → 写“暂时无法在线预览”错误；准备抛异常 → 记日志并写错误。
 */
internal suspend fun CoroutineScope.loadPreview(
    media: VideoMedia,
    error: MutableState<String?>,
    source: MutableState<PreviewSource?>,
) {
    // NonCancellable lets a started prepare finish even after cancellation; a handle whose
    // result is dropped on the way back to the caller is closed in the catch below.
    var prepared: PreviewSource? = null
    val result = try {
        withContext(Dispatchers.IO + NonCancellable) {
            runCatching { prepareSource(media) }.also { prepared = it.getOrNull() }
        }
    } catch (e: CancellationException) {
        prepared?.close()
        throw e
    }
    if (!isActive) {
        // 已取消：关闭已准备好的句柄，避免泄漏，也不再写状态。
        result.getOrNull()?.close()
        return
    }
    result
        .onSuccess { built ->
            if (built == null) {
                error.value = "该视频暂时无法在线预览"
            } else {
                source.value = built
            }
        }
        .onFailure { e ->
            Log.e("YunX-VideoPreview", "预览源准备失败: ${e.message}")
            // A null exception message falls back to the generic text.
            error.value = "视频预览失败：${e.message ?: "未知错误"}"
        }
}
