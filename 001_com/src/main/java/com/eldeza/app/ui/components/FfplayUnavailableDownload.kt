/*
 * Runs the ffplay download and mirrors its progress into Compose state. A failure or a
 * cancellation is reported as a message, and the downloading flag is always cleared.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.preview.FfplayManager
import java.util.concurrent.CancellationException

private suspend fun downloadFfplay(
    read: MutableState<Long>,
    total: MutableState<Long>,
    onInstalled: () -> Unit,
    message: MutableState<String?>,
    downloading: MutableState<Boolean>
) {
    try {
        // The progress callback writes bytesRead and bytesTotal straight into the read and total
        // states.
        val result = FfplayManager.download { bytesRead, bytesTotal ->
            read.value = bytesRead
            total.value = bytesTotal
        }
        result.onSuccess { onInstalled() }
        result.onFailure { message.value = "下载失败：${it.message ?: "未知错误"}" }
    } catch (e: CancellationException) {
        message.value = "已取消下载"
        // Rethrown so the coroutine still cancels, while the finally block still resets
        // downloading.
        throw e
    } catch (t: Throwable) {
        message.value = "下载失败：${t.message ?: "未知错误"}"
    } finally {
        downloading.value = false
    }
}
