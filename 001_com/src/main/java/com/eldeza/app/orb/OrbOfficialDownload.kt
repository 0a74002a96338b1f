/*
 * Drives downloads from pan.baidu.com share pages through OrbNativeBrowser's client, as OrbCore
 * extensions that update an OrbItem's status, detail, progress and official fields. openOfficial
 * either reuses a live job (resume or show its window) or checks the URL and launches one
 * coroutine that awaits officialDownload, maps each progress event and the final result onto the
 * item, and persists the library. pauseOfficial and cancelOfficial work through the same
 * item.officialKey and item.officialJob. A job cleans up only while item.officialJob still points
 * at it, so code that replaces or clears that field takes over the cleanup.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SourceProtection
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import org.json.JSONObject

/**
 * With home set, the client only opens the main disk page for login (loginOnly), and the item's
 * URL and the blocked-page check are skipped.
 */
internal fun OrbCore.openOfficial(item: OrbItem, home: Boolean = false) {
    if (home && !settings.optBoolean("rememberLogins", true)) {
        message = "未启用保存登录，可在开始下载时临时登录"
        return
    }
    if (!home && SourceProtection.current.blockedOfficialPage(item.url)) {
        item.status = "需要处理"
        item.detail = "来源访问已暂停，请先确认账号状态"
        persistLibrary()
        return
    }
    // A running job is reused rather than started twice: a paused item is resumed, an item already
    // in "获取中" is left alone, and any other state asks the client to show its window. With no
    // officialKey yet, nothing happens.
    if (item.officialJob?.isActive == true) {
        val key = item.officialKey ?: return
        scope.launch {
            var resuming = false
            try {
                if (item.status == "已暂停") {
                    item.cancelled = false
                    resuming = true
                    // Resume is requested only when holdOfficialTransfer returns true; a refused
                    // resume gives the transfer back so the item does not keep its slot.
                    if (holdOfficialTransfer(item)) {
                        val resumed = OrbNativeBrowser.client.officialControl(key, "resume")
                        if (!resumed) {
                            releaseTransfer(item)
                            item.detail = "来源尚未准备好续传，请稍后继续"
                            message = item.detail
                        }
                    }
                } else if (item.status == "获取中") return@launch
                else OrbNativeBrowser.client.officialControl(key, "show")
            } catch (error: CancellationException) {
                // Coroutine cancellation is rethrown so the generic catch below cannot swallow it.
                throw error
            } catch (_: Exception) {
                // A failed "show" is ignored; only a failed resume marks the item paused again.
                if (!resuming) return@launch
                releaseTransfer(item)
                item.status = "已暂停"
                item.detail = "来源暂未响应，请稍后继续"
                persistLibrary()
            }
        }
        return
    }
    if (!OrbNativeBrowser.enabled) {
        item.status = "需要处理"
        item.detail = "来源下载窗口尚未就绪，请重新打开Grabug 卡布"
        persistLibrary()
        return
    }
    val officialUrl = runCatching { URI(if (home) "https://pan.baidu.com/disk/main" else item.url) }.getOrNull()
    // A null scheme or host is not in the sets, so it is rejected too; URLs carrying user info are
    // refused.
    if (officialUrl == null || officialUrl.scheme?.lowercase() !in setOf("http", "https") || officialUrl.host?.lowercase() !in setOf("pan.baidu.com", "yun.baidu.com") || officialUrl.userInfo != null) {
        item.status = "需要处理"
        item.detail = "请使用百度网盘分享链接"
        persistLibrary()
        return
    }
    // The request is rebuilt on the fixed host pan.baidu.com from the raw path, query and
    // fragment, so a yun.baidu.com link is sent to pan.baidu.com with its path unchanged.
    val sourceUrl = "https://pan.baidu.com" + (officialUrl.rawPath ?: "") + (officialUrl.rawQuery?.let { "?$it" } ?: "") + (officialUrl.rawFragment?.let { "#$it" } ?: "")
    item.preparation?.cancel()
    item.preparation = null
    item.cancelled = false
    val targetDirectory = content.canonicalFile
    item.status = "排队中"
    item.detail = "正在打开来源"
    item.progress = -1f
    item.speed = 0L
    // LAZY start lets item.officialJob be set before the body runs; every officialJob ==
    // currentJob check below relies on that.
    val download = scope.launch(start = CoroutineStart.LAZY) {
        val currentJob = coroutineContext[Job]
        try {
            if (!home && !holdOfficialTransfer(item)) return@launch
            val parsed = ShareLinkParser.parse(item.input)
            val result = OrbNativeBrowser.client.officialDownload(
                url = sourceUrl,
                directory = targetDirectory,
                code = parsed?.pwd.orEmpty(),
                loginOnly = home,
                remember = settings.optBoolean("rememberLogins", true),
                onOpened = {
                    item.officialKey = it
                },
                onProgress = { status ->
                    if (item.officialJob == currentJob && items.contains(item)) {
                        // Events from a replaced job or a removed item are dropped by the check
                        // above.
                        item.officialCanResume = status.optBoolean("canResume")
                        when (status.optString("status")) {
                            "resolving" -> {
                                item.status = "识别中"
                                item.detail = "正在取得正常下载地址"
                            }
                            "downloading" -> {
                                // The first download under rememberLogins records the saved login
                                // once; later events see officialBaiduLogin already true.
                                if (settings.optBoolean("rememberLogins", true) && !settings.optBoolean("officialBaiduLogin")) {
                                    changePreferences(JSONObject().put("officialBaiduLogin", true))
                                    accountStates["share:BAIDU"] = "已保存，获取时验证"
                                    refreshAccounts()
                                }
                                item.beginDownload()
                                item.status = "获取中"
                                item.detail = "正在保存"
                                item.title = status.optString("name").ifBlank { item.title }
                                item.bytesDone = status.optLong("bytes")
                                item.bytesTotal = status.optLong("total")
                                item.speed = status.optLong("speed")
                                // For example 250 of 1000 bytes gives 0.25; an unknown total (0)
                                // gives -1f, the same value set before the job starts.
                                item.progress = if (item.bytesTotal > 0) (item.bytesDone.toDouble() / item.bytesTotal).coerceIn(0.0, 1.0).toFloat() else -1f
                            }
                            "login_required" -> {
                                item.status = "需要登录"
                                item.detail = status.optString("message").ifBlank { "请在来源窗口完成登录或验证，完成后自动继续" }
                            }
                            "paused" -> {
                                item.bytesDone = status.optLong("bytes", item.bytesDone)
                                item.bytesTotal = status.optLong("total", item.bytesTotal)
                                item.finishDownload()
                                item.status = "已暂停"
                                item.speed = 0L
                                item.detail = "已暂停，可继续保存"
                            }
                            "selection_required" -> {
                                item.status = "等你选择"
                                item.progress = -1f
                                item.title = "选择百度网盘文件"
                                item.detail = "请在卡布文件选择窗口中选择要下载的文件"
                            }
                            "queued" -> {
                                item.status = "排队中"
                                item.detail = "等待上一项百度任务结束"
                            }
                            "loading" -> {
                                item.status = "识别中"
                                item.detail = "正在取得正常下载地址"
                            }
                        }
                        persistLibrary()
                    }
                },
            )
            // Because && binds tighter, this returns when a non-home item was removed, or in any
            // mode when the job was replaced.
            if (!home && !items.contains(item) || item.officialJob != currentJob) return@launch
            item.finishDownload()
            item.speed = 0L
            when (result.optString("status")) {
                "rate_limited" -> {
                    SourceProtection.current.restrict(
                        item.url,
                        System.currentTimeMillis() + result.optLong("retryAfterSeconds", 15L * 60).coerceIn(60, (Long.MAX_VALUE - System.currentTimeMillis()) / 1000) * 1000,
                    )
                    item.status = "需要处理"
                    item.detail = result.optString("message")
                    stopRestrictedWork()
                }
                "restricted", "source_paused" -> {
                    // Long.MAX_VALUE as the end time keeps the source blocked with no expiry.
                    SourceProtection.current.restrict(item.url, Long.MAX_VALUE)
                    item.status = "需要处理"
                    item.detail = result.optString("message")
                    stopRestrictedWork()
                }
                "login_complete" -> {
                    changePreferences(JSONObject().put("officialBaiduLogin", true))
                    accountStates["share:BAIDU"] = "已登录"
                    refreshAccounts()
                    item.status = "已停止"
                    item.detail = "登录状态已保存在本机"
                    message = item.detail
                }
                "complete" -> {
                    val finished = File(result.getString("path")).canonicalFile
                    // A failed require throws IllegalArgumentException, which the catch below
                    // turns into "需要处理"; the saved path must lie inside the canonical target
                    // directory and be a regular file.
                    require(finished.toPath().startsWith(targetDirectory.toPath()) && finished.isFile) { "来源返回了无效保存位置" }
                    val size = result.optLong("total")
                    // A total of zero or less skips the length check.
                    require(size <= 0L || finished.length() == size) { "文件长度未通过校验" }
                    val relocated = withContext(Dispatchers.IO) { OrbDownloadFolders.relocate(content, finished, item.favorite) }
                    item.paths = listOf(relocated.absolutePath)
                    item.title = relocated.name
                    item.bytesDone = relocated.length()
                    item.bytesTotal = relocated.length()
                    item.progress = 1f
                    item.status = "已保存"
                    item.detail = result.optString("message").ifBlank { "已保存" }
                    scheduleMetadata(item)
                }
                "cancelled" -> {
                    item.status = "已停止"
                    item.detail = result.optString("message").ifBlank { "已停止" }
                    message = item.detail
                }
                else -> {
                    item.status = "需要处理"
                    item.detail = result.optString("message", "来源尚未提供可保存的文件")
                    message = item.detail
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Only the current job for an item still in the list reports the failure.
            if (!items.contains(item) || item.officialJob != currentJob) return@launch
            item.status = "需要处理"
            item.detail = "来源下载未完成，请重新获取"
            message = item.detail
        } finally {
            // Cleanup is skipped once officialJob has been replaced or cleared, as cancelOfficial
            // does, so an old job cannot wipe a newer job's key or transfer.
            if (item.officialJob == currentJob) {
                releaseTransfer(item)
                item.finishDownload()
                item.speed = 0L
                item.officialKey = null
                item.officialJob = null
            }
            persistLibrary()
        }
    }
    item.officialJob = download
    download.start()
    persistLibrary()
}

/**
 * The item's counters are reset first, whatever the client answers.
 */
internal fun OrbCore.pauseOfficial(item: OrbItem) {
    item.finishDownload()
    item.speed = 0L
    // Before the client reports a key there is nothing to pause, so the job is cancelled and the
    // item is marked stopped.
    val key = item.officialKey ?: run {
        item.officialJob?.cancel()
        item.status = "已停止"
        item.detail = "已停止"
        persistLibrary()
        return
    }
    scope.launch {
        try {
            // A refused pause falls back to cancelling, so the item never stays active while shown
            // as stopped.
            if (OrbNativeBrowser.client.officialControl(key, "pause")) {
                item.status = "已暂停"
                item.detail = "已暂停，可继续保存"
            } else {
                item.officialJob?.cancel()
                item.status = "已停止"
                item.detail = "已停止"
            }
        } catch (_: Exception) {
            item.officialJob?.cancel()
            // Only the status is set here; detail keeps its previous text.
            item.status = "已停止"
        }
        persistLibrary()
    }
}

internal fun OrbCore.cancelOfficial(item: OrbItem) {
    // officialJob is cleared here, so the job's finally block skips its own cleanup; that is why
    // this function releases the transfer and resets the counters itself.
    releaseTransfer(item)
    item.officialJob?.cancel()
    item.officialKey = null
    item.officialJob = null
    item.finishDownload()
    item.speed = 0L
}

internal fun OrbCore.stopRestrictedWork() {
    // Only items in "获取中", "识别中" or "排队中" are checked. Items with an active official job are
    // tested against blockedOfficialPage and the rest against blocked.
    items.filter {
        it.status in setOf("获取中", "识别中", "排队中") &&
            if (it.officialJob?.isActive == true) SourceProtection.current.blockedOfficialPage(it.url) else SourceProtection.current.blocked(it.url)
    }.forEach { item ->
        stop(item)
        // Status and detail are set after stop(item), so they replace whatever stop set.
        item.status = "需要处理"
        item.detail = SourceProtection.current.message(item.url)
    }
}
