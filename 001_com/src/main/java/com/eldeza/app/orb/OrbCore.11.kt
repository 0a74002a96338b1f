package com.eldeza.app.orb

import androidx.compose.runtime.mutableStateListOf
import java.awt.Desktop
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject

class OrbCore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val items = mutableStateListOf<OrbItem>()
    private val batchIds = mutableListOf<String>()
    /**
     * The pool size is twice the processor count, clamped to 4..12. For example, 1 core gives 4
     * and 8 cores give 12.
     */
    private val workers = OrbWorkerPool(
        (Runtime.getRuntime().availableProcessors() * 2).coerceIn(4, 12)
    )
    internal val data = File(homeDir(), ".yunx")
    private val history = File(data, "content.json")
    private val localMedia = OrbLocalMedia()
    private val operationJobs = mutableMapOf<String, Job>()
    private val localOperationJobs = ConcurrentHashMap.newKeySet<Job>()
    private var closing = false
    private val pendingResume: MutableSet<String> = linkedSetOf()
    private val resumeAfterRestore = mutableListOf<OrbItem>()
    private var lastPersistIdentity = ""
    private var lastPersistAt = 0L
    private var libraryRetryAt = 0L

    fun open(item: OrbItem) {
        val target = orbOpenTarget(item)
        if (target == null) {
            setMessage("保存的内容暂时无法打开，请检查文件位置")
        } else {
            Desktop.getDesktop().open(target)
            setMessage("正在打开文件")
        }
    }

    fun reveal() {
        Desktop.getDesktop().open(content)
        setMessage("正在打开内容文件夹")
    }

    fun close(resumeOnNextStart: Boolean = false) {
        closing = true
        localOperationJobs.toList().forEach(Job::cancel)
        operationJobs.clear()
        localMedia.close()
        releasePreparation()
        // Active ids are persisted before the stop calls below change their statuses.
        if (resumeOnNextStart) recoverOrbIo { persistActiveItemIds() }
        items.filter { it.status in listOf("获取中", "识别中", "排队中") }.forEach { stop(it) }
        // This runs before the workers and the scope shut down, after stop has settled every
        // in-progress status.
        saveLibrary()
        workers.close()
        scope.cancel()
    }

    internal fun saveLibrary() {
        runCatching {
            val visibleItems = orbLibraryWindow(items, 200)
            val signature = visibleItems.joinToString("|", transform = ::itemSummary)
            val now = System.nanoTime()
            // After a failed save, every call is skipped until the deadline set on failure, one
            // second later. Comparing by subtraction keeps System.nanoTime wraparound harmless.
            if (
                libraryRetryAt != 0L &&
                now - libraryRetryAt < 0L
            ) return
            // An unchanged window saved less than 1.5 s ago is skipped, but only when no retry is
            // pending, so a retry always writes.
            if (
                libraryRetryAt == 0L &&
                signature == lastPersistIdentity &&
                now - lastPersistAt < 1_500_000_000L
            ) return
            val json = JSONArray()
            visibleItems.forEach { item ->
                json.put(
                    JSONObject()
                        .put("id", item.id)
                        .put("url", item.url)
                        .put("input", item.input)
                        .put("intent", item.intent)
                        .put("kind", item.contentKind)
                        .put("title", item.title)
                        .put("status", item.status)
                        .put("detail", item.detail)
                        .put("paths", JSONArray(item.paths))
                        .put("tasks", JSONArray(item.taskIds))
                        .put("bytesDone", item.bytesDone)
                        .put("bytesTotal", item.bytesTotal)
                        .put("resumeMode", item.resumeMode)
                        .put("pendingDownloadFailures", item.pendingDownloadFailures)
                        .put("pendingDownloadError", item.pendingDownloadError)
                        .put("favorite", item.favorite)
                        .put("mediaInfo", item.mediaInfo.json())
                        .put("downloadMs", item.elapsedDownloadMs())
                        .put("selectionRecipe", item.selectionRecipe ?: JSONObject.NULL)
                        .put("derivedKind", item.derivedKind)
                        .put("derivedOrigin", item.derivedOrigin ?: JSONObject.NULL)
                )
            }
            // batch.json is written in place before the history file. If this write throws, the
            // history write is skipped and the retry delay is armed.
            File(data, "batch.json").writeText(JSONArray(batchIds).toString())
            // 在最终目录内创建临时文件，再替换历史文件；不支持原子移动时退回普通替换。
            val temporary = File(history.parentFile, "content.json.tmp")
            temporary.writeText(json.toString())
            try {
                Files.move(
                    temporary.toPath(),
                    history.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), history.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // The throttle state advances only after the move succeeds, so a failed write is never
            // mistaken for a recent save.
            lastPersistIdentity = signature
            lastPersistAt = now
            libraryRetryAt = 0L
        }.onFailure {
            libraryRetryAt = System.nanoTime() + 1_000_000_000L
        }
    }


    private fun loadHistory() {
        if (!history.isFile) return
        // On a parse failure, rows already added stay in the list and the file on disk is not
        // touched.
        runCatching {
            val json = JSONArray(history.readText())
            for (index in 0 until json.length()) {
                val row = json.getJSONObject(index)
                val item = OrbItem(
                    row.getString("id"),
                    row.getString("url"),
                    row.optString("input", row.getString("url")),
                    row.optString("intent", "all")
                ).apply {
                    contentKind = row.optString("kind", "file")
                    favorite = row.optBoolean("favorite")
                    favoriteFiled = true
                    mediaInfo = OrbMediaInfo.from(row.optJSONObject("mediaInfo"))
                    downloadMs = row.optLong("downloadMs")
                    selectionRecipe = row.optJSONObject("selectionRecipe")
                    derivedKind = row.optString("derivedKind")
                    derivedOrigin = row.optJSONObject("derivedOrigin")
                    title = row.optString("title")
                    status = row.optString("status")
                    detail = row.optString("detail")
                    bytesDone = row.optLong("bytesDone")
                    bytesTotal = row.optLong("bytesTotal")
                    resumeMode = row.optString("resumeMode", "verify-or-restart")
                    pendingDownloadFailures = row.optInt("pendingDownloadFailures")
                    pendingDownloadError = row.optString("pendingDownloadError")
                    paths = row.optJSONArray("paths")?.let { values -> List(values.length()) { values.getString(it) } }.orEmpty()
                    // 标题为“分享里的内容”时，改用保存的文件名作为标题。
                    if (title == "分享里的内容") {
                        // For example, the paths a, b, c and d give the title "a、b、c等4项". The
                        // title stays unchanged when no path has a non-blank name.
                        paths.map { File(it).name }.filter(String::isNotBlank).distinct().takeIf(List<String>::isNotEmpty)?.let { names ->
                            title = buildString {
                                append(names.take(3).joinToString("、"))
                                if (names.size > 3) append("等${names.size}项")
                            }
                        }
                    }
                    // Task ids must be loaded before the status check below, which picks paused
                    // over needs-handling when any exist.
                    row.optJSONArray("tasks")?.let { values -> List(values.length()) { values.getLong(it) }.forEach(taskIds::add) }
                    // Any status outside the settled set counts as interrupted. Items that were
                    // fetching, recognising or queued are also queued for resume.
                    if (status !in setOf("已保存", "需要处理", "已暂停", "已停止", "已转到官网")) {
                        if (status in setOf("识别中", "获取中", "排队中")) resumeAfterRestore.add(this)
                        status = if (taskIds.isNotEmpty()) "已暂停" else "需要处理"
                        detail = "上次尚未完成，点击继续获取"
                    }
                    // An id listed in pendingResume is queued at most once, and never when its
                    // status is saved or needs handling.
                    if (id in pendingResume && status !in setOf("已保存", "需要处理") && this !in resumeAfterRestore) resumeAfterRestore.add(this)
                }
                items.add(item)
            }
        }.onFailure { setMessage("旧记录暂时无法读取，原文件仍保留") }
    }

}
