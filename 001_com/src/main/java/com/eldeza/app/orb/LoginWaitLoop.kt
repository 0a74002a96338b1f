/*
 * Polls the browser client for replies under one generation. It saves each new captured login,
 * filtered to the allowed domains, and reports the outcome back with a loginResult request. The
 * loop ends on a closed reply, on the first successful save, or when the generation changes. The
 * shared saved flag records whether anything was stored.
 */
package com.eldeza.app.orb

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// 登录等待循环：处理浏览器回复，保存新捕获的登录并回报结果。
private class LoginWaitLoop(private val client: OrbNativeBrowserClient, private val key: String,
                            private val generation: String, private val save: suspend (OrbBrowserCapture) -> Unit,
                            private val domains: List<String>, private val saved: Ref.BooleanRef) {
    /**
     * Returns true on close or after a successful save. An error reply throws IOException, and a
     * generation change with nothing saved throws OrbNativeBrowserRestarted.
     */
    suspend fun run(scope: CoroutineScope): Boolean {
        val handledCaptures = mutableSetOf<String>()
        while (scope.isActive) {
            val reply = client.next(key, generation)
            val status = reply.optString("status")
            val captureId = reply.optString("captureId")
            var message: String
            when (status) {
                "closed" -> return true
                "captured" -> {
                    // Blank ids and ids already handled are skipped, so a repeated capture reply
                    // is neither saved nor reported twice.
                    if (captureId.isBlank() || !handledCaptures.add(captureId)) continue
                    message = "登录已保存"
                    try {
                        save(OrbNativeBrowserClient.filterCapture(reply, domains))
                        saved.element = true
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine still stops, while any other
                        // save failure only changes the reported message.
                        throw e
                    } catch (e: Exception) {
                        message = e.message?.take(150) ?: "登录尚未完成，请重试"
                    }
                }
                "error" -> {
                    throw IOException("登录窗口暂时无法使用，请重试")
                }
                else -> continue
            }
            if (withContext(Dispatchers.IO) { generationChanged(client, generation) }) {
                return if (saved.element) true else throw OrbNativeBrowserRestarted()
            }
            val resultRequest = client.request(client.randomUuid(), "loginResult", generation).put("targetId", key)
                .put("captureId", captureId)
                .put("success", saved.element).put("message", message)
            // 最多等待 2 秒回报登录结果。
            withTimeoutOrNull(2_000) { acknowledgementRetry(client, resultRequest) }
            if (saved.element) {
                return true
            }
        }
        return true
    }
}
