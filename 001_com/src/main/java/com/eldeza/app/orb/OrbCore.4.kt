package com.eldeza.app.orb

import androidx.compose.runtime.mutableStateListOf
import com.talnoro.core.LinkRecognizer
import com.eldeza.app.data.db.DownloadTaskEntity
import java.io.File

class OrbCore internal constructor(val control: OrbControl, private val app: Context) {
    private val items = mutableStateListOf<OrbItem>()
    private val batchIds = mutableListOf<String>()
    private val preparation = OrbPreparation<OrbPrepared>(120)

    @Volatile
    private var preparationGeneration = 0L

    private val latency = OrbLatency(app)
    private var closing = false

    // Brings each item's size, progress, saved paths and status up to date from its download tasks.
    private fun List<DownloadTaskEntity>.syncTaskProgress() {
        stopRestrictedWork()
        items
            .filter { it.taskIds.isNotEmpty() && it.status != "已停止" && it.status != "已转到官网" }
            .forEach { item ->
                val child = filter { it.id in item.taskIds }
                if (child.isEmpty()) return@forEach
                // A total is only reported when every task is present, not selection-saving, and
                // all sizes are known. Sizes 100, 200 and 0 give 0, which makes the progress below
                // -1 (unknown).
                item.bytesTotal = if (!item.selectionSaving && child.size == item.taskIds.size) {
                    child.takeIf { tasks -> tasks.all { it.totalSize > 0 } }?.sumOf { it.totalSize } ?: 0L
                } else 0L
                item.bytesDone = child.sumOf { it.downloadedSize }
                if (item.bytesDone > 0) item.latency?.mark("first_progress")
                val failed = child.firstOrNull { it.status == 4 }
                val complete = !item.selectionSaving && child.size == item.taskIds.size && child.all { it.status == 3 }
                // Paths accumulate across syncs; only existing, non-blank files are kept, without
                // duplicates.
                item.paths = (item.paths + child.filter { it.status == 3 }.map { it.savePath }.filter { it.isNotBlank() && File(it).isFile }).distinct()
                // Order matters: a cancelled item shows paused even if a task failed, and any
                // failure outranks completion.
                when {
                    item.cancelled -> {
                        item.status = "已暂停"
                        item.detail = "已暂停，已获取的内容保留"
                    }

                    failed != null -> {
                        item.status = "需要处理"
                        item.detail = failed.errorMsg.take(220)
                        setNeedsAttention(true)
                    }

                    complete -> {
                        // With no size reported by the tasks, the total falls back to the file
                        // lengths on disk.
                        if (item.bytesTotal <= 0) item.bytesTotal = child.sumOf { File(it.savePath).length() }
                        item.bytesDone = item.bytesTotal
                        item.paths = (item.paths + child.filter { it.status == 3 }.map { it.savePath }.filter { it.isNotBlank() && File(it).isFile }).distinct()
                        item.status = if (item.pendingDownloadFailures > 0) "需要处理" else "已保存"
                        item.detail = if (item.pendingDownloadFailures > 0) {
                            "已保存 ${child.size} 份，${item.pendingDownloadFailures} 份未获取：${item.pendingDownloadError}"
                        } else "已放进内容文件夹"
                        item.progress = 1f
                        item.finishDownload()
                        if (item.status == "已保存") item.latency?.mark("saved")
                        scheduleMetadata(item)
                        if (item.pendingDownloadFailures > 0) setNeedsAttention(true) else {
                            val one = child.singleOrNull()
                            if (one?.platform == "web_hls") {
                                item.title = File(child.single().savePath).name
                                item.detail = "视频已保存"
                                setMessage(item.detail)
                            } else setMessage("已保存，点击内容就能打开")
                        }
                    }

                    child.all { it.status == 2 } -> {
                        item.status = "已暂停"
                        item.detail = "点击继续，不丢失已有进度"
                    }

                    else -> {
                        item.status = "获取中"
                        item.progress = if (item.bytesTotal > 0L) item.bytesDone.toFloat() / item.bytesTotal else -1f
                        val count = child.count { it.status == 3 }
                        item.detail = "正在保存 $count / ${child.size} 份内容"
                    }
                }
            }
        // Transfers are released only for settled items that no external run or selection save
        // still holds.
        items.filter { it.status in listOf("已保存", "需要处理", "已暂停", "已停止") && !it.externalRunning && !it.selectionSaving }
            .forEach(::releaseTransfer)
        saveLibrary()
    }

    val busy: Boolean
        get() = items.any { it.status in listOf("识别中", "获取中", "排队中") }

    fun submit(text: String, automatic: Boolean = false, browserKind: String? = null) {
        if (closing) return
        val parsed = OrbInputParser.parse(text)
        // A browser kind applies only when the text parses to exactly one link equal to the whole
        // text; otherwise nothing is submitted.
        val inputs = browserKind?.let { kind ->
            parsed.singleOrNull()?.takeIf { it.url == text }?.let { listOf(it.copy(intent = "browser-$kind")) } ?: emptyList()
        } ?: parsed
        if (inputs.isEmpty()) {
            if (!automatic) setMessage("给我一个链接，或者带链接的分享文字")
            return
        }
        var started = 0
        // A new batch starts only when no item of the current batch is still active or waiting;
        // the old ids are cleared on the first accepted input.
        var newBatch = items.none { it.id in batchIds && it.status in listOf("识别中", "获取中", "排队中", "等你选择", "已暂停") }
        inputs.forEach inputLoop@{ input ->
            val identity = LinkRecognizer.downloadIdentity(input.text, input.url)
            // An input counts as a duplicate only with the same intent and download identity;
            // stopped items never block it.
            val duplicate = items.firstOrNull { it.intent == input.intent && it.status != "已停止" && LinkRecognizer.downloadIdentity(it.input, it.url) == identity }
            if (duplicate != null) {
                setMessage("这份内容已经在这里了")
                return@inputLoop
            }
            val item = OrbItem(url = input.url, input = input.text, intent = input.intent)
            item.preparation = preparation.claim(orbPreparationKey(input, preparationGeneration))
            // A claimed preparation's trace is reused so latency marks continue from it.
            item.latency = item.preparation?.trace ?: latency.start()
            item.latency?.mark("accepted")
            if (newBatch) {
                batchIds.clear()
                newBatch = false
            }
            batchIds.add(item.id)
            // Newest items go first.
            items.add(0, item)
            started += 1
            startRecognition(item)
        }
        if (started > 0) {
            setMessage(if (started == 1) "收到，我来获取" else "收到 $started 个链接，我来处理")
        }
        saveLibrary()
    }

}
