/*
 * Downloads ffplay, mirroring read and total byte counts into Compose state and reporting success
 * through the callback and failure through message.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.MutableState

import com.eldeza.app.data.preview.FfplayManager

import java.util.concurrent.CancellationException

/** 下载 ffplay 并更新进度；成功后回调，失败或取消时写入提示信息 */
suspend fun downloadFfplay(
  progressRead: MutableState<Long>,
  progressTotal: MutableState<Long>,
  onFfplayReady: () -> Unit,
  message: MutableState<String?>,
  downloading: MutableState<Boolean>,
) {
  try {
    val result = FfplayManager.download { read, total ->
      progressRead.value = read
      progressTotal.value = total
    }
    if (result.isSuccess) onFfplayReady()
    // A failed Result reports its error without throwing.
    result.exceptionOrNull()?.let { e ->
      message.value = "下载失败：${e.message ?: "未知错误"}"
    }
  } catch (e: CancellationException) {
    message.value = "已取消下载"
    // Rethrown so the coroutine's cancellation still propagates.
    throw e
  } catch (t: Throwable) {
    message.value = "下载失败：${t.message ?: "未知错误"}"
  } finally {
    // Reset on every exit, including cancellation.
    downloading.value = false
  }
}
