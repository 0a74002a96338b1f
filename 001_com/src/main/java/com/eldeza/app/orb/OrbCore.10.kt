package com.eldeza.app.orb

import androidx.compose.runtime.mutableStateListOf
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.SourceProtection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrbCore(
    private val scope: CoroutineScope,
    val manager: DownloadManager,
    internal val data: File,
) {
    val items = mutableStateListOf<OrbItem>()
    val batchIds: MutableList<String> = mutableStateListOf()

    private val preparation = OrbPreparation<OrbPrepared>(scope = scope)
    @Volatile
    private var preparationGeneration = 0L
    private val latency = OrbLatency()

    private fun launchExternal(item: OrbItem, prepared: OrbPrepared.External? = null, sourceUrl: String = item.url) {
        item.status = "排队中"
        item.detail = "正在准备获取"
        item.externalRunning = true
        // Each run gets a new generation, so a finished older run cannot clear the running flag or
        // report a failure over a newer run of the same item.
        val generation = ++item.runGeneration
        var fallbackToImages = false
        scope.launch {
            // The cancel file is unique per item and generation. Deleting it first stops a
            // leftover file from halting this run at once; stop() writes to it.
            val request = File(data, "requests/${item.id}-$generation.cancel").apply {
                parentFile.mkdirs(); delete()
            }
            item.cancelFile = request
            try {
                if (holdTransfer(item)) {
                    // Counts the distinct batch ids still present and not pending removal, at
                    // least 1. For example, ids a, a, b with b pending removal give 1.
                    val batch = batchIds.distinct().count { id -> items.any { it.id == id && !it.removalPending } }.coerceAtLeast(1)
                    withContext(Dispatchers.IO) { runExternalDownload(item, generation, sourceUrl, request, prepared, { fallbackToImages = true }, batch, ::saveLibrary) }
                    // If the download returns without an image fallback or a final status, it is
                    // reported as failed.
                    if (!fallbackToImages && !item.cancelled && generation == item.runGeneration
                        && item.status !in listOf("已保存", "需要处理")
                    ) fail(item, "没有产生完整文件，请重试")
                }
            } catch (e: Exception) {
                if (!item.cancelled && generation == item.runGeneration) fail(item, friendly(e))
            } finally {
                prepared?.close(); item.preparation = null; releaseTransfer(item); request.delete()
                if (item.runGeneration == generation) { item.externalRunning = false; item.speed = 0L }
                saveLibrary()
                // The image fallback starts only after the transfer is released and the library is
                // saved.
                if (fallbackToImages && !item.cancelled) { item.imageFallback = true; startRecognition(item) }
            }
        }
    }

    fun stop(item: OrbItem, preserveTaskIds: Set<Long> = emptySet()) {
        // Bumping the revision ends any retry loop waiting on an earlier revision.
        item.actionRevision += 1
        item.waitingRetry = null
        item.folderJob?.cancel()
        item.folderJob = null
        item.folderOpening = false
        // An active official job is paused and returns early, so the item is not marked cancelled.
        if (item.officialJob?.isActive == true) return pauseOfficial(item)
        item.loginResumeJob?.cancel()
        item.loginResumeJob = null
        item.finishDownload()
        item.cancelled = true
        item.recognitionJob?.cancel()
        item.recognitionJob = null
        // A running external job releases its transfer in its own cleanup.
        if (!item.externalRunning && item.taskIds.isEmpty()) releaseTransfer(item)
        item.preparation?.cancel()
        item.preparation = null
        item.speed = 0
        item.vm?.cancelBatch()
        item.cancelFile?.writeText("stop")
        // Preserved task ids keep running.
        item.taskIds.filter { it !in preserveTaskIds }.forEach(manager::pause)
        item.status = if (item.taskIds.isEmpty() && !item.externalRunning) "已停止" else "已暂停"
        if (item.status == "已停止") batchIds.remove(item.id)
        item.detail = if (item.resumeMode == "restart") "此来源需要重新获取，避免复用失效片段" else "已暂停，校验来源后继续获取"
        saveLibrary()
    }

    fun retry(item: OrbItem) {
        if (item.removalPending) {
            message = "正在停止并移除这份记录"
            return
        }
        if (item.derivedKind.isNotBlank()) return redownloadDerived(item)
        // Baidu links go through the official download flow.
        if (SourceProtection.isBaidu(item.url)) return openOfficial(item)
        if (SourceProtection.current.blocked(item.url)) {
            fail(
                item,
                SourceProtection.current.message(item.url),
            )
            return
        }
        // A background retry is already pending.
        if (item.waitingRetry != null) return
        // A login resume is already restoring the task.
        if (item.loginResumeJob?.isActive == true) {
            message = "登录已保存，正在恢复原任务"
            return
        }
        if (item.removalPending) {
            message = "正在停止并移除这份记录"
            return
        }
        if (item.derivedKind.isNotBlank()) return redownloadDerived(item)
        // A saved item is reset so the retry fetches from scratch.
        if (item.status == "已保存") {
            item.taskIds.clear(); item.lastSavedSelectionKey = ""
            item.pendingDownloadFailures = 0; item.paths = emptyList(); item.vm = null
            item.parts.clear(); item.folderTrail.clear(); item.reselecting = item.selectionRecipe != null
            item.mediaInfo = OrbMediaInfo(); item.downloadMs = 0
        }
        if (item.pendingDownloadFailures > 0 && item.status == "获取中") {
            message = "其余内容正在保存，完成后可重试未获取项"
            return
        }
        if (item.pendingDownloadFailures > 0) {
            item.taskIds.clear(); item.pendingDownloadFailures = 0; item.pendingDownloadError = ""
        }
        val revision = ++item.actionRevision
        // Wait for the running external job before retrying.
        if (item.externalRunning) {
            item.waitingRetry = revision
            scope.launch {
                try {
                    // Polls every 120 ms until the external job ends or a newer action changes the
                    // revision.
                    while (item.externalRunning && item.actionRevision == revision) delay(120)
                    if (item.actionRevision != revision || !holdTransfer(item)) return@launch
                    registerRetry(item, revision)
                } finally {
                    if (item.waitingRetry == revision) item.waitingRetry = null
                }
            }
            return
        }
        // Preparations are keyed by the input and the current preparation generation.
        item.preparation = preparation.claim(
            orbPreparationKey(OrbInput(item.url, item.input, item.intent), preparationGeneration),
        )
        val ticket = item.preparation
        item.latency = ticket?.trace ?: latency.start()
        item.latency?.mark("accepted")
        joinRetryBatch(items, batchIds, item)
        item.cancelled = false
        if (item.taskIds.isNotEmpty()) scope.launch {
            if (holdTransfer(item)) {
                item.beginDownload()
                item.taskIds.forEach(manager::start)
                item.status = "获取中"
                saveLibrary()
            }
        }
        // No transfers yet: resolve the source again.
        else { item.parts.clear(); startRecognition(item) }
        saveLibrary()
    }

    fun remove(item: OrbItem, mode: String = "record") = removeLibraryItem(item, mode)

}
