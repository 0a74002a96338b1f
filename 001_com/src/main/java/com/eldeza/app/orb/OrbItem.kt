/*
 * Holds the live state of one link as it moves from recognition through download. Fields read by
 * Compose (title, status, progress, favorite, mediaInfo, operation, paths, parts) are snapshot
 * state, so writing them triggers recomposition. Plain fields hold jobs, generation counters and
 * flags for the code that drives the item. Download time is accumulated across begin/finish pairs.
 */
package com.eldeza.app.orb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * id defaults to a fresh random UUID and input defaults to url, so callers only need url.
 */
class OrbItem(
    val id: String = UUID.randomUUID().toString(),
    val url: String,
    val input: String = url,
    val intent: String = "all",
) {
    var title by mutableStateOf("正在看看链接里有什么")
    var status by mutableStateOf("识别中")
    var detail by mutableStateOf("")
    var progress by mutableStateOf(-1f)

    /** 已读到的字节进度 */
    var bytesDone = 0L
    /**
     * These byte counters are plain fields, not snapshot state, so updating them alone does not
     * recompose the UI.
     */
    var bytesTotal = 0L

    /** 分段进度 0~1，可为 null */
    var segmentProgress: Float? by mutableStateOf(null)

    /** 下载速度 字节/秒 */
    var speed: Long = 0

    var resumeMode = "verify-or-restart"
    var contentKind = "file"
    var preparation: OrbPreparation.Ticket<OrbPrepared>? = null
    var sourceLoginPending = false
    var latency: OrbLatency.Trace? = null
    var favorite by mutableStateOf(false)
    var mediaInfo by mutableStateOf(OrbMediaInfo())
    var operation: OrbOperation? by mutableStateOf(null)
    var selectionRecipe: JSONObject? = null
    var derivedKind = ""
    var derivedOrigin: JSONObject? = null
    var reselecting = false
    val folderTrail = mutableListOf<OrbFolderHint>()
    var operationGeneration = 0L
    var metadataPending = false
    var favoriteFiled = false
    var downloadMs = 0L
    var downloadStartedNanos = 0L
    var folderOpening = false
    var folderJob: Job? = null
    var removalPending = false
    var selectionSaving = false
    var lastSavedSelectionKey = ""
    var pendingDownloadFailures = 0
    var pendingDownloadError = ""
    var imageFallback = false
    var officialJob: Job? = null
    var officialKey: String? = null
    var officialCanResume = false

    var recognitionJob: Job? = null
    var runGeneration = 0L
    /**
     * Volatile so a write from one thread is seen by readers on other threads without a lock.
     */
    @Volatile var externalRunning = false

    /**
     * The start stamp is only set when no interval is open, so a repeated call keeps the original
     * start instead of restarting the clock.
     */
    fun beginDownload() {
        favoriteFiled = false
        if (downloadStartedNanos == 0L) downloadStartedNanos = System.nanoTime()
    }

    /**
     * Adds the open interval to the total and clears the stamp. For example, a start of
     * 5_000_000_000 ns and a now of 7_500_000_000 ns adds 2500 ms. A second call without a new
     * beginDownload adds nothing.
     */
    fun finishDownload() {
        if (downloadStartedNanos > 0L) {
            downloadMs += (System.nanoTime() - downloadStartedNanos) / 1_000_000
            downloadStartedNanos = 0L
        }
    }

    /**
     * Returns the closed total plus the interval still running, if any, so it can be read
     * mid-download.
     */
    fun elapsedDownloadMs(): Long = downloadMs + if (downloadStartedNanos > 0L) (System.nanoTime() - downloadStartedNanos) / 1_000_000 else 0L

    var paths by mutableStateOf(listOf<String>())
    var taskIds: MutableList<Long> = mutableListOf()
    /**
     * A snapshot list, so adding or removing parts is observed by Compose.
     */
    val parts = mutableStateListOf<OrbPart>()

    var vm: ResolveViewModel? = null

    var text = ""
    var cover = ""
    var actionRevision = 0L

    var waitingRetry: Long? = null

    var loginResumeJob: Job? = null
    var cancelled = false
    var process: Process? = null
    var cancelFile: File? = null
}
