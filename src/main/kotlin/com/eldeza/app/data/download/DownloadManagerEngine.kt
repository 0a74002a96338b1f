/*
 * Extension functions on DownloadManager that hand tasks to the external Gopeed engine and mirror
 * its progress into the task rows and the stats map. runsOnEngine decides the routing;
 * runViaEngine first gets an engine task id from engineTaskOf, which resumes an engine task that
 * still exists or creates one and stores its id on the row. It then polls once a second until the
 * engine reports done or error. Engine-reported failures surface as EngineTaskFailed, apart from
 * other IOExceptions. pauseOnEngine and syncEngineRuntimeConfig catch every failure and only log
 * it.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.gopeed.GopeedEngine
import com.eldeza.app.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import java.io.IOException

private const val TAG = "YunX-DL"
private const val ENGINE_POLL_MS = 1_000L

/** 引擎报告任务失败（原因取自引擎）；引擎自己会重试，这里不再重试。 */
internal class EngineTaskFailed(message: String) : IOException(message)

/**
 * 交给外部引擎（[GopeedEngine]）的任务：P2P 链接（磁力 / 种子 / ed2k）总是，其余在设置选了 Gopeed 时；
 * 已在引擎里的任务留在引擎。
 */
internal fun DownloadManager.runsOnEngine(task: DownloadTaskEntity): Boolean =
    task.engineTaskId.isNotEmpty() || P2PLink.matches(task.url) || gopeedEngineEnabledProvider()

/** 让引擎同时运行的任务数跟随设置；引擎不可用时只记日志。 */
internal suspend fun DownloadManager.syncEngineRuntimeConfig() {
    /**
     * RuntimeConfigApplier is built from the current maxTasksProvider value and invoked; any
     * throw, including an engine that is not running, only produces a warning.
     */
    runCatching { RuntimeConfigApplier(maxTasksProvider())() }
        .onFailure { Log.w(TAG, "引擎运行配置同步失败：${it.message}") }
}

/**
 * 经外部引擎下载：新建（或继续）引擎任务，轮询它，把进度写回任务行、速度与节点数写进 [DownloadManager.stats]。
 * 完成时返回保存位置；引擎报错时抛出 [EngineTaskFailed]。
 */
internal suspend fun DownloadManager.runViaEngine(task: DownloadTaskEntity): String {
    val id = task.id
    // Resolved once before the loop, so every poll below targets the same resumed or newly created
    // engine task.
    val engineId = engineTaskOf(task)
    val engineTask = task.copy(engineTaskId = engineId)
    val isP2P = P2PLink.matches(task.url)
    DownloadDebugLog.record(id, "引擎任务", engineId)
    while (true) {
        // A missing view is treated as the task having left the engine and ends the download with
        // a plain IOException, not EngineTaskFailed.
        val view = engineViewResult(engineId) ?: throw IOException("下载引擎中没有任务 $engineId")
        when (view.status) {
            "done" -> return taskDetailOf(engineTask)?.savePath ?: throw IOException("下载引擎中没有任务 $engineId")
            "error" -> throw EngineTaskFailed(engineSyncDetail(engineTask).ifEmpty { "下载引擎报告任务失败" })
        }
        // Writes the engine's counters to the task row on every poll, before the stats for this
        // tick are built.
        dao.updateProgress(id, 1, view.downloaded, view.totalSize)
        // Peer counts are fetched only for P2P links; a failed lookup gives null, which becomes -1
        // for each count below.
        val peers = if (isP2P) runCatching { enginePeerInfo(engineId) }.getOrNull() else null
        // A failed connection lookup counts as 0, which coerceAtLeast then raises to a chunkCount
        // of 1.
        val connections = runCatching { engineRealConnections(engineId) }.getOrDefault(0)
        // Milliseconds left are bytes left times 1000 divided by bytes per second; e.g. 50,000,000
        // bytes left at 5,000,000 B/s gives 10,000. Unknown speed or size gives -1.
        val remain = if (view.speed > 0 && view.totalSize > 0) (view.totalSize - view.downloaded) * 1000 / view.speed else -1L
        val stats = DownloadStats(
            speed = view.speed,
            remainMillis = remain,
            chunkCount = connections.coerceAtLeast(1),
            seeds = peers?.seeds ?: -1,
            peers = peers?.peers ?: -1,
            totalPeers = peers?.totalPeers ?: -1,
        )
        // Atomically replaces only this task's entry, leaving other tasks' stats untouched.
        _stats.update { it + (id to stats) }
        // delay is cancellable, so cancelling the calling coroutine ends the polling loop here.
        delay(ENGINE_POLL_MS)
    }
}

/** 任务在引擎中的 id：引擎里还有就继续它，否则新建并记入任务行。 */
private suspend fun DownloadManager.engineTaskOf(task: DownloadTaskEntity): String {
    val base = DownloadSaver.resolveSaveDir(downloadDirProvider())
    // A stored engine id is reused only while the engine still knows it; the engine is started
    // first so the status query can reach it, and a paused or failed engine task is continued, not
    // recreated.
    if (task.engineTaskId.isNotEmpty()) {
        GopeedEngine.start(base)
        val existing = existingTaskStatus(task.engineTaskId)
        if (existing != null) {
            if (existing.status == "pause" || existing.status == "error") continueEngineTask(task.engineTaskId)
            return task.engineTaskId
        }
    }
    val isP2P = P2PLink.matches(task.url)
    // The target file is only computed when a new engine task has to be created.
    val target = DownloadSaver.targetFile(task.fileName, effectiveSaveDir(task))
    val engineId = EngineIdTask(
        base, this, target.parentFile, task.url, isP2P && !Ed2kLink.isEd2k(task.url), target.name,
        headersOf(task), isP2P, task.platform, task.id,
    )()
    // Re-reads the row so only engineTaskId changes in the stored copy; a row deleted meanwhile is
    // skipped, and the new id is still returned.
    dao.get(task.id)?.let { dao.update(it.copy(engineTaskId = engineId)) }
    return engineId
}

/** 暂停引擎里的任务；失败只记日志（本地仍记为暂停）。 */
internal suspend fun pauseOnEngine(task: DownloadTaskEntity?) {
    // A task never handed to the engine has no engine id, so there is nothing to pause.
    if (task == null || task.engineTaskId.isEmpty()) return
    runCatching { EnginePauser(task.engineTaskId).runOperation() }
        .onFailure { Log.w(TAG, "通知引擎暂停任务失败：${it.message}") }
}
