package com.eldeza.app.orb

import com.eldeza.app.data.network.SourceProtection
import com.eldeza.app.data.network.video.VideoParseException
import com.eldeza.app.data.network.video.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class OrbCore {
    private val scope: CoroutineScope
    private val parsing: Semaphore

    private fun startRecognition(item: OrbItem) {
        if (SourceProtection.isBaidu(item.url)) return openOfficial(item)
        if (SourceProtection.current.blocked(item.url)) return fail(item, SourceProtection.current.message(item.url))
        item.recognitionJob?.cancel()
        item.status = "排队中"
        item.cancelled = false
        // The job compares itself with item.recognitionJob to notice that it has been replaced.
        lateinit var task: Job
        // Started lazily so that line 49 stores the job before its body runs; an eager start could
        // reach the identity checks while the item still holds the previous job.
        task = scope.launch(start = CoroutineStart.LAZY) {
            try {
                parsing.withPermit {
                    // Another start or a cancel may have come while this job waited for a permit.
                    if (!item.cancelled && item.recognitionJob === task) {
                        item.status = "识别中"
                        item.detail = "正在识别内容"
                        saveLibrary()
                        try {
                            withTimeout(180_000) { recognizeItem(item) }
                        } catch (timeout: CancellationException) {
                            if (!item.cancelled && item.recognitionJob === task) fail(item, "识别超时，请稍后重试")
                        } catch (error: Exception) {
                            if (!item.cancelled && item.recognitionJob === task) fail(item, friendlyMessage(error))
                        }
                        if (item.recognitionJob === task) saveLibrary()
                    }
                }
            } finally {
                // Cleared only while still current, so a newer job stays attached.
                if (item.recognitionJob === task) item.recognitionJob = null
            }
        }
        item.recognitionJob = task
        task.start()
    }

    private fun fail(item: OrbItem, error: String) {
        SourceProtection.current.observeMessage(item.url, error)
        stopRestrictedWork()
        if (!item.externalRunning) releaseTransfer(item)
        if (item.title == "正在看看链接里有什么") item.title = "这份内容暂未获取"
        item.status = "需要处理"
        item.detail = error
        needsAttention = true
        message = "有一份内容需要看一下"
        offerSourceLogin(item, error)
    }

    private fun friendlyMessage(error: Exception): String {
        val text = (if (error is VideoParseException) error.userMessage() else error.message).orEmpty()
        return when {
            text.contains("timed out", true) || text.contains("timeout", true) -> "来源响应较慢，请稍后重试"
            text.contains("UnknownHost", true) -> "暂时连不上来源，请检查网络"
            else -> text.take(250).ifBlank { "暂时没有获取到内容，请重试" }
        }
    }
}
