/*
 * Turns pasted or copied text into saved files and keeps a persisted library of the resulting
 * items. submit parses the text into OrbItems, puts them at the front of items and in the current
 * batch, and starts a recognition job for each one. Each job runs resolve, which picks a path: a
 * direct file, a browser target, a share or GitHub listing through a ResolveViewModel, a parsed
 * video, or the external worker run. That path ends by enqueueing tasks in DownloadManager. The
 * manager's task flow feeds syncTaskProgress, which settles each item's status, and every state
 * change goes through the throttled saveLibrary. The items list, batchIds and the two-permit
 * transfer budget are shared by all of these paths and are changed from coroutines on the
 * Main.immediate scope. close must run last, because it cancels that scope.
 */
package com.eldeza.app.orb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.eldeza.app.AppContext
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadStats
import com.eldeza.app.data.download.ChunkDownloader
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.data.network.GitHubLinkParser
import com.eldeza.app.data.network.GitHubLinkType
import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SourceProtection
import com.eldeza.app.data.network.SourceProtectionException
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.video.PixivParser
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import com.eldeza.app.data.network.video.VideoParseException
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.network.video.userMessage
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.BaiduResolveRepository
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.C139ResolveRepository
import com.eldeza.app.data.repository.GuangYaAccountRepository
import com.eldeza.app.data.repository.GuangYaResolveRepository
import com.eldeza.app.data.repository.ILanzouAccountRepository
import com.eldeza.app.data.repository.ILanzouResolveRepository
import com.eldeza.app.data.repository.LanzouAccountRepository
import com.eldeza.app.data.repository.LanzouResolveRepository
import com.eldeza.app.data.repository.Pan115AccountRepository
import com.eldeza.app.data.repository.Pan115ResolveRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.QuarkResolveRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.UCResolveRepository
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.data.repository.VideoParseRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.data.repository.XunleiResolveRepository
import com.eldeza.app.ui.jcef.JcefHolder
import com.eldeza.app.ui.viewmodel.ResolveUiState
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.util.WindowsToastNotifier
import com.talnoro.core.LinkRecognizer
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor parameters let callers supply their own clipboard, worker pool, API client
 * factory, local media engine, speech client and browser opener. Each default builds the real
 * implementation: the worker pool from the program folder, the API client through HttpClients, and
 * the browser opener through Desktop.browse.
 */
class OrbCore(
    internal val clipboard: OrbClipboard = OrbClipboard(),
    workerPool: OrbWorkerPool? = null,
    internal val preparationClient: () -> OkHttpClient = { apiClient() },
    localMediaEngine: OrbLocalMedia? = null,
    speechEngine: OrbSpeechClient? = null,
    internal val officialBrowser: (URI) -> Unit = { openInBrowser(it) },
) {
    // SupervisorJob keeps a failing child from cancelling the polling loops and collectors started
    // in init. Main.immediate runs launched blocks on the main dispatcher, so item state is
    // changed from one thread, and blocking work is moved off it with withContext(Dispatchers.IO).
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Snapshot state, so Compose redraws on every add, remove or reorder. New items go in at index
    // 0, so the newest item comes first; saveLibrary and loadHistory keep that order.
    val items: SnapshotStateList<OrbItem> = mutableStateListOf()
    // Ids of the items in the current batch. It is restored from batch.json at start and written
    // back on every saveLibrary, and the batch size is passed to the external run.
    val batchIds: MutableList<String> = mutableListOf()
    // Settings come from experience-settings.json, with the default download root and two further
    // folders: one under SHIQU_HOME (or the app root) and one fixed path.
    private val preferences = OrbPreferences(
        File(AppContext.dataDir, "experience-settings.json"),
        OrbDownloadFolders.defaultRoot(),
        listOf(
            File(System.getenv("SHIQU_HOME") ?: AppContext.appRootDir.absolutePath, "内容"),
            File("D:/拾取/内容"),
        ),
    )
    internal var candidate: JSONObject? = null
    internal var candidateText = ""
    internal var candidateSignature = ""
    // Placeholder storage figures, which refreshStorage replaces every 15 seconds from the init
    // loop.
    internal var storage = JSONObject().put("temporaryBytes", 0).put("temporaryFiles", 0).put("busy", false)
    internal var storageOperation = false
    internal var accounts = JSONArray()
    internal val accountStates: MutableMap<String, String> = LinkedHashMap()
    internal val sourceLoginFlow = OrbSourceLoginFlow()
    // The one-line status shown to the user. Most actions overwrite it, so it always reflects the
    // latest event.
    var message: String by mutableStateOf("复制链接，剩下的交给我")
    var needsAttention: Boolean by mutableStateOf(false)
    // SHIQU_HOME overrides the app root. SHIQU_PROGRAM overrides the program folder, which
    // defaults to "程序" under home; the worker pool, local media and speech engines are all built
    // from this folder.
    internal val home = File(System.getenv("SHIQU_HOME") ?: AppContext.appRootDir.absolutePath)
    internal val program = File(System.getenv("SHIQU_PROGRAM") ?: File(home, "程序").absolutePath)
    internal val workers = workerPool ?: OrbWorkerPool(program)

    internal val data = AppContext.dataDir
    private val history = File(data, "content.json")
    internal val preparation = OrbPreparation<OrbPrepared>(scope)
    // A single permit, so at most one holder at a time.
    internal val nativePreparationGate = Semaphore(1)

    // Bumped to invalidate preparations started earlier.
    @Volatile
    internal var preparationGeneration = 0L
    // Records where the current preparation came from; the receiving setter compares it with
    // "clipboard" to drop a clipboard preparation when receiving is switched off.
    internal var preparationOrigin = ""
    internal val latency = OrbLatency(File(data, "latency.json"))

    internal val db = AppDatabase.get()

    // Init blocks and property initializers run in source order, so the notifier is turned off
    // before the later fields are built.
    init {
        WindowsToastNotifier.enabled = false
    }

    internal val localMedia = localMediaEngine ?: OrbLocalMedia(program, File(data, "local-media"))

    // The manager gets lambdas rather than values, so the content folder is read from the current
    // settings on each call. Every host gets 2 connections, there are 2 default slots and 2
    // retries, whatever the host string is.
    val manager: DownloadManager = DownloadManager(
        db.downloadTaskDao(),
        ChunkDownloader(::downloadClient),
        { host -> concurrencyFor(host) },
        { contentPath(this) },
        { defaultSlots() },
        retryTimesProvider = { retryLimit() },
    )

    internal val videoRepo = VideoParseRepository(VideoAccountRepository(db.videoAccountDao()))
    // At most four items run resolve at once; the others wait in the "排队中" status until a permit
    // frees.
    private val parsing = Semaphore(4)
    // Serializes the enqueue steps of enqueueDirect and saveParts, so one item's manager calls and
    // taskIds appends don't interleave with another item's.
    private val enqueueing = Mutex()
    internal val speech = speechEngine ?: OrbSpeechClient(program, data)
    internal val operationJobs: MutableMap<String, Job> = LinkedHashMap()
    // A concurrent set because invokeOnCompletion can run on whichever thread finishes the job,
    // not only on the main one.
    private val localOperationJobs = ConcurrentHashMap.newKeySet<Job>()
    internal var closing = false
    // At most two items hold a transfer slot at a time. heldTransfers records which items hold
    // one, so each permit is returned exactly once.
    private val transferBudget = Semaphore(2)
    private val heldTransfers: MutableSet<String> = LinkedHashSet()
    // Written by persistActiveItemIds on close when a resume is requested, read into pendingResume
    // on the next start, and deleted once the restored items have been resumed.
    private val resumeFile = File(data, "resume-pending.json")

    // 上次退出时未完成的条目 id；文件缺失或损坏时视为空
    private val pendingResume: Set<String> = runCatching {
        val array = JSONArray(resumeFile.readText())
        (0 until array.length()).map { array.getString(it) }.toSet()
    }.getOrDefault(emptySet())
    // Filled by loadHistory with items that were unfinished at the last exit; the delayed job in
    // init drains it.
    private val resumeAfterRestore: MutableList<OrbItem> = mutableListOf()
    // lastPersistIdentity and lastPersistAt throttle saveLibrary. libraryRetryAt is a
    // System.nanoTime deadline set after a failed save, and 0 means no retry is pending.
    private var lastPersistIdentity = ""
    private var lastPersistAt = 0L
    private var libraryRetryAt = 0L

    // Runs after every field above exists. loadHistory needs pendingResume and resumeAfterRestore,
    // so it must come first; metadata is scheduled only for items already saved.
    init {
        loadHistory()
        refreshAccounts()
        items.filter { it.status == "已保存" }.forEach { item -> scheduleMetadata(item) }

        // 每 500 毫秒清理过期的准备结果，到达重试时间后再次保存资料库
        scope.launch {
            while (isActive) {
                delay(500L)
                preparation.expire()
                stopRestrictedWork()
                // Subtracting nanoTime values, instead of comparing them, stays correct across
                // overflow. For example, a save fails at t and sets the deadline to t+1 s: the
                // tick at t+0.5 s gives a negative difference and skips, and the tick at t+1.0 s
                // saves again.
                if (libraryRetryAt != 0L && System.nanoTime() - libraryRetryAt >= 0L) {
                    saveLibrary()
                }
            }
        }

        // Rescans the data folder for temporary bytes and files every 15 seconds, on IO because it
        // walks the disk.
        scope.launch {
            while (isActive) {
                delay(15000L)
                withContext(Dispatchers.IO) {
                    refreshStorage()
                }
            }
        }

        // Resumes items that were unfinished at the last exit, 400 ms after start. Baidu items are
        // not retried here; they are left for the user to fetch the source again.
        scope.launch {
            delay(400L)
            // Iterates over a copy, and the list is cleared only afterwards, so retry calls can't
            // disturb the loop.
            resumeAfterRestore.toList().forEach { item ->
                if (SourceProtection.isBaidu(item.url)) {
                    item.status = "需要处理"
                    item.detail = "请重新获取来源，继续保存；旧账号接口不会自动恢复"
                } else {
                    retry(item)
                }
            }
            resumeAfterRestore.clear()
            // Deleting the file keeps the next start from resuming the same ids again, unless
            // close writes it anew.
            resumeFile.delete()
        }

        // 只恢复仍存在于资料库中的批次条目
        runCatching {
            // A missing or unparsable batch.json is ignored and leaves batchIds empty, which
            // triggers the fallback below.
            val array = JSONArray(File(data, "batch.json").readText())
            (0 until array.length()).map { array.getString(it) }
                .filter { id -> items.any { it.id == id } }
                .forEach { id -> batchIds.add(id) }
        }
        // With no saved batch, the batch becomes all unfinished items, or only the newest item
        // when every item is saved. For example, [A saved, B paused] gives [B], and [A saved, C
        // saved] gives [A].
        if (batchIds.isEmpty()) {
            batchIds.addAll(
                items.filter { it.status != "已保存" }.map { it.id }.ifEmpty { items.take(1).map { it.id } },
            )
        }

        // Each new task list from the manager settles item progress and status through
        // syncTaskProgress.
        scope.launch {
            manager.tasks.collect { tasks -> updateTaskStates(tasks) }
        }

        // Live transfer statistics go to DownloadStatsCollector, which updates the items.
        scope.launch {
            manager.stats.collect { stats -> applyStats(stats) }
        }
    }


    // ---- piece 3
    val settings: JSONObject
        get() = preferences.snapshot()

    internal fun changePreferences(values: JSONObject) {
        preferences.update(values)
    }

    // Receiving defaults to true. Switching it off also drops a pending preparation, but only one
    // that came from the clipboard.
    var receiving: Boolean
        get() = settings.optBoolean("receiving", true)
        set(value) {
            preferences.update(JSONObject().put("receiving", value))
            if (!value && preparationOrigin == "clipboard") releasePreparation()
        }

    // Read from the current settings on every access, so a changed save directory applies to the
    // next enqueue without a restart.
    val content: File
        get() = OrbDownloadFolders.prepare(File(settings.getString("saveDirectory")))

    // The job removes itself on completion, so the set only holds live jobs for closeGracefully
    // and close to cancel.
    internal fun trackLocalOperation(job: Job) {
        localOperationJobs += job
        job.invokeOnCompletion { localOperationJobs -= job }
    }

    // Cancels the tracked jobs, waits at most 3.5 seconds in total for all of them to finish, then
    // runs close whether or not they did.
    internal suspend fun closeGracefully(resumeOnNextStart: Boolean = false) {
        closing = true
        val jobs = localOperationJobs.toList()
        jobs.forEach(Job::cancel)
        withTimeoutOrNull(3500L) { jobs.forEach { it.join() } }
        close(resumeOnNextStart)
    }

    // Uses a fresh scope because close ends with scope.cancel(). If this ran inside scope, it
    // would cancel itself before onClosed ran. Setting closing here makes later calls return at
    // once.
    internal fun requestShutdown(resumeOnNextStart: Boolean = false, onClosed: () -> Unit) {
        if (closing) return
        closing = true
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            closeGracefully(resumeOnNextStart)
            onClosed()
        }
    }

    internal fun persistLibrary() = saveLibrary()

    // Newest first, matching how submit adds items.
    internal fun addLibraryItem(item: OrbItem) {
        items.add(0, item)
        saveLibrary()
    }

    internal fun resumeOrigin(item: OrbItem) = startRecognition(item)

    // Waits for a free transfer slot, polling until one frees up, the item is cancelled
    // or source protection rejects its URL.
    private suspend fun holdTransfer(item: OrbItem): Boolean {
        // Checked once before waiting and again on each poll, so a source block imposed during the
        // wait is noticed.
        SourceProtection.current.check(item.url)
        // An item that already holds a slot gets true without taking a second permit, so each item
        // holds at most one slot.
        if (item.id in heldTransfers) return true
        // Polls tryAcquire every 40 ms instead of suspending on acquire, so the item's cancelled
        // flag and the source block are looked at while it waits.
        while (!transferBudget.tryAcquire()) {
            if (item.cancelled) return false
            SourceProtection.current.check(item.url)
            delay(40)
        }
        // If the source became blocked after the permit was won, the permit is given back before
        // check reports the block, so it isn't kept.
        if (SourceProtection.current.blocked(item.url)) {
            transferBudget.release()
            SourceProtection.current.check(item.url)
        }
        if (item.cancelled) {
            transferBudget.release()
            return false
        }
        // Recording the id lets releaseTransfer return the permit only when this item actually
        // holds one.
        heldTransfers += item.id
        return true
    }

    // Same slot logic as holdTransfer, but against official-page blocking. A block during the wait
    // throws; a block noticed after acquiring only returns the permit and false.
    internal suspend fun holdOfficialTransfer(item: OrbItem): Boolean {
        if (item.id in heldTransfers) return true
        while (!transferBudget.tryAcquire()) {
            if (item.cancelled) return false
            if (SourceProtection.current.blockedOfficialPage(item.url)) {
                throw SourceProtectionException("来源访问已暂停")
            }
            delay(40)
        }
        if (item.cancelled || SourceProtection.current.blockedOfficialPage(item.url)) {
            transferBudget.release()
            return false
        }
        heldTransfers += item.id
        return true
    }

    // Releases only when the id was recorded, so repeated calls for the same item free one permit
    // at most.
    internal fun releaseTransfer(item: OrbItem) {
        if (heldTransfers.remove(item.id)) transferBudget.release()
    }

    internal fun updateTaskStates(tasks: List<DownloadTaskEntity>) = tasks.syncTaskProgress()

    internal suspend fun applyStats(stats: Map<Long, DownloadStats>) = DownloadStatsCollector(this).emit(stats)

    // Called from the 15-second loop on the IO dispatcher.
    internal fun refreshStorage() {
        storage = OrbStorage.snapshot(OrbStorage.inspect(data))
    }

    // ---- piece 4
    // Brings each item's size, progress, saved paths and status up to date from its download tasks.
    private fun List<DownloadTaskEntity>.syncTaskProgress() {
        stopRestrictedWork()
        // Items that are stopped, sent to the official site, already saved, or without tasks are
        // left as they are.
        items
            .filter { it.taskIds.isNotEmpty() && it.status != "已停止" && it.status != "已转到官网" && it.status != "已保存" }
            .forEach { item ->
                val child = filter { it.id in item.taskIds }
                // The item's tasks may not be in this list yet, so it is skipped until they
                // appear.
                if (child.isEmpty()) return@forEach
                // The total is known only when every task of the item is present, none has an
                // unknown size and no selection save is in progress; otherwise 0 means unknown.
                // For example, three tasks of 100, 200 and 0 bytes give 0.
                item.bytesTotal = if (!item.selectionSaving && child.size == item.taskIds.size) {
                    child.takeIf { tasks -> tasks.all { it.totalSize > 0 } }?.sumOf { it.totalSize } ?: 0L
                } else 0L
                item.bytesDone = child.sumOf { it.downloadedSize }
                if (item.bytesDone > 0) item.latency?.mark("first_progress")
                // Task status 4 is treated as a failure, 3 as finished and 2 as paused throughout
                // this method.
                val failed = child.firstOrNull { it.status == 4 }
                val complete = !item.selectionSaving && child.size == item.taskIds.size && child.all { it.status == 3 }
                // Adds the paths of finished tasks whose files exist on disk, without duplicates,
                // so earlier saved paths stay.
                item.paths = (item.paths + child.filter { it.status == 3 }.map { it.savePath }.filter { it.isNotBlank() && File(it).isFile }).distinct()
                // Checked in order: a cancelled item shows as paused even if a task failed, and a
                // failure wins over completion.
                when {
                    item.cancelled -> {
                        item.status = "已暂停"
                        item.detail = "已暂停，已获取的内容保留"
                    }

                    failed != null -> {
                        item.status = "需要处理"
                        item.detail = "下载失败"
                        needsAttention = true
                    }

                    complete -> {
                        // When the sizes were unknown, the sum of the saved file lengths on disk
                        // becomes the total.
                        if (item.bytesTotal <= 0) item.bytesTotal = child.sumOf { File(it.savePath).length() }
                        item.bytesDone = item.bytesTotal
                        item.paths = (item.paths + child.filter { it.status == 3 }.map { it.savePath }.filter { it.isNotBlank() && File(it).isFile }).distinct()
                        // Partial failures recorded by saveParts keep the item in "需要处理", although
                        // its files are saved.
                        item.status = if (item.pendingDownloadFailures > 0) "需要处理" else "已保存"
                        item.detail = if (item.pendingDownloadFailures > 0) {
                            "已保存 ${child.size} 份，${item.pendingDownloadFailures} 份未获取：${item.pendingDownloadError}"
                        } else "已放进内容文件夹"
                        item.progress = 1f
                        item.finishDownload()
                        if (item.status == "已保存") item.latency?.mark("saved")
                        scheduleMetadata(item)
                        if (item.pendingDownloadFailures > 0) needsAttention = true else {
                            val one = child.singleOrNull()
                            // A single task of kind web_hls takes its title from the saved file
                            // name.
                            if (one?.platform == "web_hls") {
                                item.title = File(child.single().savePath).name
                                item.detail = "视频已保存"
                                message = item.detail
                            } else message = "已保存，点击内容就能打开"
                        }
                    }

                    child.all { it.status == 2 } -> {
                        item.status = "已暂停"
                        item.detail = "点击继续，不丢失已有进度"
                    }

                    else -> {
                        item.status = "获取中"
                        // Progress is -1 when the total is unknown; for example, 50 of 200 bytes
                        // gives 0.25.
                        item.progress = if (item.bytesTotal > 0L) item.bytesDone.toFloat() / item.bytesTotal else -1f
                        val count = child.count { it.status == 3 }
                        item.detail = "正在保存 $count / ${child.size} 份内容"
                    }
                }
            }
        // Frees the transfer slot of every settled item, except items whose external run or
        // selection save still owns it.
        items.filter { it.status in listOf("已保存", "需要处理", "已暂停", "已停止") && !it.externalRunning && !it.selectionSaving }
            .forEach(::releaseTransfer)
        // Called on every task update, but saveLibrary skips the write when nothing in the summary
        // changed within 1.5 seconds.
        saveLibrary()
    }

    val busy: Boolean
        get() = items.any { it.status in listOf("识别中", "获取中", "排队中") }

    fun submit(text: String, automatic: Boolean = false, browserKind: String? = null) {
        // Once closing has started, new input is ignored.
        if (closing) return
        val parsed = OrbInputParser.parse(text)
        val inputs = browserKind?.let { kind ->
            parsed.singleOrNull()?.takeIf { it.url == text }?.let { listOf(it.copy(intent = "browser-$kind")) } ?: emptyList()
        } ?: parsed
        if (inputs.isEmpty()) {
            // Automatic submissions stay silent when they contain no link.
            if (!automatic) message = "给我一个链接，或者带链接的分享文字"
            return
        }
        var started = 0
        // A new batch starts only when no batch item is running, queued, waiting for a choice or
        // paused. The first accepted input clears the old batch, and later inputs join the new
        // one.
        var newBatch = items.none { it.id in batchIds && it.status in listOf("识别中", "获取中", "排队中", "等你选择", "已暂停") }
        inputs.forEach inputLoop@{ input ->
            val identity = LinkRecognizer.downloadIdentity(input.text, input.url)
            // A duplicate has the same intent and download identity and is not stopped. It is
            // skipped with a message, and the remaining inputs are still handled.
            val duplicate = items.firstOrNull { it.intent == input.intent && it.status != "已停止" && LinkRecognizer.downloadIdentity(it.input, it.url) == identity }
            if (duplicate != null) {
                message = "这份内容已经在这里了"
                return@inputLoop
            }
            val item = OrbItem(url = input.url, input = input.text, intent = input.intent)
            // The claim key includes preparationGeneration, so a preparation made before the
            // generation was bumped does not match. The ticket's trace is reused as the latency
            // trace; without a ticket a new trace is started.
            item.preparation = preparation.claim(orbPreparationKey(input, preparationGeneration))
            item.latency = item.preparation?.trace ?: latency.start()
            item.latency?.mark("accepted")
            if (newBatch) {
                batchIds.clear()
                newBatch = false
            }
            batchIds.add(item.id)
            items.add(0, item)
            started += 1
            startRecognition(item)
        }
        if (started > 0) {
            // Only counts items actually started, so all-duplicate input keeps the duplicate
            // message.
            message = if (started == 1) "收到，我来获取" else "收到 $started 个链接，我来处理"
        }
        // Saved even when nothing started, so batch and item changes made above are written.
        saveLibrary()
    }

    // ---- piece 5
    internal fun startRecognition(item: OrbItem) {
        // Baidu links always take the official flow, and blocked sources fail at once without
        // queueing.
        if (SourceProtection.isBaidu(item.url)) return openOfficial(item)
        if (SourceProtection.current.blocked(item.url)) return fail(item, SourceProtection.current.message(item.url))
        // A running recognition for this item is cancelled, so only the newest job can change it.
        item.recognitionJob?.cancel()
        item.status = "排队中"
        // Clears the flag set by stop, so a retried item can run again.
        item.cancelled = false
        // The job compares itself with item.recognitionJob to notice that it has been replaced.
        lateinit var task: Job
        // The job starts LAZY so that item.recognitionJob is assigned before its body runs. With
        // Main.immediate, an eager start could run the identity checks below before the
        // assignment, and they would fail.
        task = scope.launch(start = CoroutineStart.LAZY) {
            try {
                parsing.withPermit {
                    if (!item.cancelled && item.recognitionJob === task) {
                        item.status = "识别中"
                        item.detail = "正在识别内容"
                        saveLibrary()
                        try {
                            // The 180-second timeout surfaces as a CancellationException subtype.
                            // A failure is reported only if the item was not cancelled and this
                            // job is still the current one, so a stopped or replaced item keeps
                            // its status.
                            withTimeout(180_000) { resolve(item) }
                        } catch (timeout: CancellationException) {
                            if (!item.cancelled && item.recognitionJob === task) fail(item, "识别超时，请稍后重试")
                        } catch (error: Exception) {
                            if (!item.cancelled && item.recognitionJob === task) fail(item, friendlyMessage(error))
                        }
                        if (item.recognitionJob === task) saveLibrary()
                    }
                }
            } finally {
                // Clears the reference only if no newer job has replaced it.
                if (item.recognitionJob === task) item.recognitionJob = null
            }
        }
        item.recognitionJob = task
        task.start()
    }

    internal fun fail(item: OrbItem, error: String) {
        SourceProtection.current.observeMessage(item.url, error)
        stopRestrictedWork()
        // During an external run, the transfer slot is released in that run's finally block
        // instead.
        if (!item.externalRunning) releaseTransfer(item)
        // Replaces the placeholder title so that a failed item doesn't look as if it were still
        // loading.
        if (item.title == "正在看看链接里有什么") item.title = "这份内容暂未获取"
        item.status = "需要处理"
        item.detail = error
        needsAttention = true
        message = "有一份内容需要看一下"
        offerSourceLogin(item, error)
    }

    internal fun friendlyMessage(error: Exception): String {
        // VideoParseException supplies its own user text, and other errors use their message, with
        // null read as empty.
        val text = (if (error is VideoParseException) error.userMessage() else error.message).orEmpty()
        // Matching is case-insensitive: any text containing "timeout" or "timed out" gives the
        // slow-source message, and "UnknownHost" gives the network message. Other text is cut to
        // 250 characters, and blank text gives the generic retry message.
        return when {
            text.contains("timed out", true) || text.contains("timeout", true) -> "来源响应较慢，请稍后重试"
            text.contains("UnknownHost", true) -> "暂时连不上来源，请检查网络"
            else -> text.take(250).ifBlank { "暂时没有获取到内容，请重试" }
        }
    }

    // ---- piece 6
    suspend fun resolve(item: OrbItem) {
        // Checked before any network work, so a blocked source never reaches the parsers.
        SourceProtection.current.check(item.url)
        // A browser file skips recognition and goes straight to the direct-file check.
        if (item.intent == "browser-file") { resolveDirectFile(item); return }
        // Browser images and videos are resolved on IO; an HLS target is enqueued with kind
        // web_hls.
        if (item.intent in listOf("browser-image", "browser-video")) {
            val target = withContext(Dispatchers.IO) { resolveBrowserTarget(item) }
            enqueueDirect(item, target.url, target.filename, if (target.hls) "web_hls" else "")
            return
        }
        // A preparation made while the link was still on the clipboard can supply the result; an
        // external preparation hands straight over to the external run.
        val prepared = takePrepared(item)
        if (item.cancelled) return
        if (prepared is OrbPrepared.External) {
            launchExternal(item, prepared)
            return
        }
        val host = URI(item.url).host.lowercase()
        val videoHosts = listOf("douyin.com", "kuaishou.com", "chenzhongtech.com", "bilibili.com", "b23.tv", "weibo.com", "weibo.cn", "acfun.cn", "xiaohongshu.com", "xhslink.com", "pixiv.net")
        // A host matches exactly or as a subdomain: "m.bilibili.com" matches "bilibili.com", but
        // "xbilibili.com" doesn't, because the suffix must start with a dot.
        val isVideoHost = videoHosts.any { host == it || host.endsWith(".$it") }
        val externalHosts = listOf("douyin.com", "kuaishou.com", "gifshow.com", "bilibili.com", "b23.tv", "weibo.com", "weibo.cn", "acfun.cn", "xiaohongshu.com", "xhslink.com")
        val isXhsNote = URI(item.url).path.orEmpty().contains("/note/")
        // The external list differs from the video list: it adds gifshow.com and leaves out
        // chenzhongtech.com and pixiv.net, so those two are parsed here. Paths with "/note/", and
        // image-fallback runs, also stay here.
        if (!item.imageFallback && !isXhsNote && externalHosts.any { host == it || host.endsWith(".$it") }) {
            launchExternal(item)
            return
        }
        // Only video hosts are parsed as videos; everything else goes through the share, GitHub
        // and direct-file checks.
        val video = if (isVideoHost) VideoLinkParser.parse(item.url) else null
        if (video == null) {
            val share = ShareLinkParser.parse(item.input)
            val github = if (host == "github.com" || host == "raw.githubusercontent.com") GitHubLinkParser.parse(item.url) else null
            if (share != null || github is GitHubLinkType.Repository || github is GitHubLinkType.Account) {
                // 文件解析交给 ResolveViewModel。
                val preparedShare = prepared as? OrbPrepared.Share
                val vm = newResolveModel(preparedShare)
                item.vm = vm
                when {
                    // The prepared share session and files are reused only when the prepared
                    // platform matches the one parsed from the input now.
                    preparedShare != null && share != null && preparedShare.platform == share.platform ->
                        vm.startPreparedShare(item.input, share, preparedShare.session, preparedShare.files)
                    github != null -> vm.startGitHubResolve(github)
                    else -> vm.startResolve(item.input, null)
                }
                // Automatic saving of a single file applies to share links, not to GitHub
                // listings.
                waitForResolve(item, vm, share != null)
                if (item.reselecting) restoreShareSelection(item, vm)
            } else if (github is GitHubLinkType.DirectFile) {
                // A GitHub file link is downloaded directly under its own file name.
                enqueueDirect(item, github.url, github.fileName); return
            } else {
                // 能识别为 worker 站点的链接交给外部入口处理。
                if (orbWorkerSite(item.url) != null) { launchExternal(item); return }
                // Neither a share, GitHub nor worker site: treat it as a possible direct file or
                // web page.
                resolveDirectFile(item)
            }
            return
        }
        try {
            // 抖音链接在原生浏览器未启用时，提前在后台初始化 JCEF。
            if (video.platform == VideoPlatform.DOUYIN && !OrbNativeBrowser.enabled) {
                JcefHolder.initInBackground()
            }
            // A prepared video result is reused; otherwise the link is parsed on IO.
            val result = if (prepared is OrbPrepared.Video) prepared.value else withContext(Dispatchers.IO) {
                resolveParsed(video)
            }
            item.latency?.mark("resolved")
            if (item.cancelled) return
            // In an image-fallback run, a result that still contains video fails the item. Because
            // imageFallback is set, the catch below rethrows instead of going external again.
            if (item.imageFallback && result.medias.any { it.kind == VideoMediaKind.VIDEO }) {
                error("暂未取得完整视频版本，请稍后重试")
            }
            item.title = result.title.ifBlank { "链接里的内容" }
            item.text = result.text
            item.cover = result.cover
            // The intent narrows the media: "text" keeps none, "cover" keeps only the cover as an
            // image named 封面.jpg, "audio" keeps video and audio entries, and anything else keeps
            // all.
            val requestedMedia = when (item.intent) {
                "text" -> emptyList()
                "cover" -> result.cover.takeIf(String::isNotBlank)?.let {
                    listOf(VideoMedia(it, VideoMediaKind.IMAGE, "封面.jpg"))
                } ?: emptyList()
                "audio" -> result.medias.filter { it.kind == VideoMediaKind.VIDEO || it.kind == VideoMediaKind.AUDIO }
                else -> result.medias
            }
            // The kind follows the strongest media present, in the order video, audio, image,
            // text.
            item.contentKind = when {
                requestedMedia.any { it.kind == VideoMediaKind.VIDEO } -> "video"
                requestedMedia.any { it.kind == VideoMediaKind.AUDIO } -> "audio"
                requestedMedia.isNotEmpty() -> "image"
                else -> "text"
            }
            item.parts.clear()
            // Blank media names become "图片 n" for images and "视频 n" for every other kind, numbered
            // from 1.
            item.parts += requestedMedia.mapIndexed { index, media ->
                OrbPart(media.fileName.ifBlank { "${if (media.kind == VideoMediaKind.IMAGE) "图片" else "视频"} ${index + 1}" }, media = media)
            }
            if (item.intent == "text") { completeTextSave(item); return }
            if (requestedMedia.isEmpty()) error("此内容没有可获取的${if (item.intent == "cover") "封面" else "媒体"}")
            // Audio is extracted by the external run, so parsing stops here once the parts are
            // listed.
            if (item.intent == "audio") {
                item.status = "获取中"
                launchExternal(item)
                return
            }
            // 重新选择时先恢复之前的媒体选择，再保存。
            if (item.reselecting) {
                restoreMediaSelection(item)
                saveParts(item)
                return
            }
            // 多份内容且不全是图片时，等待用户选择后保存。
            val needsChoice = requestedMedia.size > 1 && requestedMedia.any { it.kind != VideoMediaKind.IMAGE }
            // Several images are saved at once, but several entries that include a video or audio
            // wait for the user. For example, 5 images save directly, while 1 video plus 2 images
            // wait.
            if (needsChoice) {
                item.status = "等你选择"
                item.detail = "找到 ${requestedMedia.size} 份内容，可选择后保存"
                needsAttention = true
                return
            }
            saveParts(item)
        } catch (error: Exception) {
            // Cancellation, including the recognition timeout, must pass through unchanged, so the
            // caller can tell it apart from a parse failure.
            if (error is CancellationException) throw error
            // Pixiv 动图改走外部入口。
            if (error.cause is PixivParser.AnimationArtwork && !item.imageFallback) {
                launchExternal(item)
                return
            }
            // 非风控、非 Pixiv 且不是图片降级时，交给外部入口兜底。
            if (!SourceProtection.isProtection(error)
                && !SourceProtection.current.blocked(item.url)
                && "pixiv" !in host
                && !item.imageFallback
            ) {
                item.detail = "正在换一种可靠的获取方式"
                launchExternal(item)
                return
            }
            // Protection errors, blocked hosts, Pixiv links and image-fallback runs end here;
            // startRecognition turns the error into a failed item.
            throw error
        }
    }

    // ---- piece 7
    private suspend fun resolveDirectFile(item: OrbItem) {
        // Set inside the use block and read after the response has been closed.
        var pageUrl: String? = null
        val response = withContext(Dispatchers.IO) { headDirectFile(item) }
        response.use {
            val contentType = it.header("Content-Type").orEmpty()
            val disposition = it.header("Content-Disposition")
            // A page is an HTML response, or one with neither a content type nor a disposition.
            // Only a successful page with intent "all" becomes a video search; every other intent
            // falls through to the checks below, which reject pages.
            val htmlEntry = contentType.contains("text/html", ignoreCase = true) ||
                (contentType.isBlank() && disposition.isNullOrBlank())
            if (it.isSuccessful && htmlEntry && item.intent == "all") {
                // A web page: keep the final page address, with the original fragment, to look for a public video
                val fragment = URI(item.url).rawFragment
                // it.request.url is the address of the last request after redirects. Fragments are
                // never sent over HTTP, so the original fragment is put back.
                val effective = if (fragment == null) it.request.url else it.request.url.newBuilder().encodedFragment(fragment).build()
                pageUrl = effective.toString()
                return@use
            }
            val contentTypeText = it.header("Content-Type").orEmpty().lowercase()
            if (!it.isSuccessful) throw IllegalStateException("来源没有返回文件（${it.code}），可能已失效或需要登录")
            val contentDisposition = it.header("Content-Disposition").orEmpty()
            // Reached by non-"all" intents and by non-successful responses; a page is refused here
            // rather than saved as a file.
            if (contentTypeText.contains("text/html") || (contentTypeText.isBlank() && contentDisposition.isBlank())) {
                throw IllegalStateException("这是网页入口，暂未识别到可获取的内容。请复制具体作品或文件的分享链接")
            }
            // The name comes from the UTF-8 filename* parameter, URL-decoded, then the plain
            // filename parameter, then the last path segment, then "文件". For example,
            // filename*=UTF-8''a%20b.zip gives "a b.zip"; URLDecoder also turns "+" into a space.
            val fileName = directFileName(
                Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(contentDisposition)?.groupValues?.get(1)?.let { value -> URLDecoder.decode(value, "UTF-8") }
                    ?: Regex("filename=\"?([^\";]+)", RegexOption.IGNORE_CASE).find(contentDisposition)?.groupValues?.get(1)
                    ?: URI(item.url).path.substringAfterLast('/').ifBlank { "文件" }
            )
            // The return after this call leaves resolveDirectFile itself, because use is inline,
            // so the code below runs only for the web-page branch.
            enqueueDirect(item, item.url, fileName, "direct_file")
            return
        }
        val page = pageUrl ?: return
        val result: OrbPublicVideo.Target = withContext(Dispatchers.IO) { resolveDirectMedia(page) }
            ?: throw IllegalStateException("没有找到可直接保存的公开视频，请提交具体作品或文件链接")
        if (item.cancelled) return
        // An embedded video goes to the external run, with the found media address as the source.
        if (result.embedded) { launchExternal(item, sourceUrl = result.url); return }
        // Characters other than letters, digits, space, underscore and hyphen become underscores.
        // For example, ".../My Clip!.m3u8" becomes "My Clip_.mp4", and an empty result becomes
        // "网页视频".
        val baseName = URI(result.url).path.orEmpty().substringAfterLast('/').substringBeforeLast('.').replace(Regex("[^\\p{L}\\p{N} _-]"), "_").take(70).ifBlank { "网页视频" }
        enqueueDirect(item, result.url, "$baseName.mp4", if (result.hls) "web_hls" else "")
    }

    // Keeps only the last segment after either slash, drops NUL characters, and refuses ".", ".."
    // and blank names. For example, "..\\x/../a.txt" gives "a.txt".
    private fun directFileName(raw: String): String {
        val base = raw.substringAfterLast('/').substringAfterLast('\\').replace("\u0000", "")
        return if (base.isBlank() || base == "." || base == "..") "文件" else base
    }

    private suspend fun enqueueDirect(item: OrbItem, url: String, name: String, kind: String = "") {
        // false means the item was cancelled while it waited for a slot, so nothing is enqueued.
        if (!holdTransfer(item)) return
        enqueueing.withLock {
            // Checked again under the lock, because a stop can arrive while another item holds it.
            if (item.cancelled) return@withLock
            item.title = name
            item.contentKind = orbFileKind(name); item.beginDownload(); item.latency?.mark("resolved"); item.status = "获取中"
            // The page address goes as referer, and the save folder is routed by the file name.
            val id = manager.enqueue(url, name, platform = kind, referer = item.url, saveDir = OrbDownloadFolders.route(content, content.absolutePath, name))
            // A stop that lands while enqueue runs still pauses the new task right away.
            item.taskIds.add(id); if (item.cancelled) manager.pause(id); saveLibrary()
        }
    }

    // ---- piece 8
    internal suspend fun waitForResolve(item: OrbItem, vm: ResolveViewModel, autoSaveSingle: Boolean = false) {
        // Poll until the view model leaves its loading/idle states; bail out once the item is cancelled.
        while (vm.uiState is ResolveUiState.Loading || vm.uiState is ResolveUiState.Idle) {
            // Polled every 25 ms; a cancelled item stops waiting and leaves the view model as it
            // is.
            delay(25)
            if (item.cancelled) return
        }
        // A cancel or removal that happened while loading leaves the item untouched.
        if (item.cancelled || item.removalPending) return
        when (val state = vm.uiState) {
            is ResolveUiState.Detail -> {
                item.latency?.mark("resolved")
                item.title = state.session.title.ifBlank { "分享里的内容" }
                item.parts.clear()
                item.parts += state.files.map { OrbPart(it.fname, it.isdir, file = it) }
                val singleFile = state.files.singleOrNull()
                // A single share file is saved automatically only on a first pass with no stored
                // selection, at the share root, and when it is a real file with an id and a name.
                if (autoSaveSingle && !item.reselecting && item.selectionRecipe == null && item.folderTrail.isEmpty() &&
                    singleFile != null && !singleFile.isdir && singleFile.fid.isNotBlank() && singleFile.fname.isNotBlank()
                ) {
                    saveParts(item); return
                }
                item.status = "等你选择"
                item.detail = when {
                    state.files.isEmpty() -> "当前目录没有可保存的文件"
                    // When files were already saved, every part is unselected, so the user picks
                    // only what is missing.
                    item.paths.isNotEmpty() -> { item.parts.forEach { it.selected = false }; "已保存的文件保留，请选择尚未完成的内容" }
                    else -> "找到 ${state.files.size} 项内容，选择要保存的文件"
                }
                needsAttention = true
            }

            is ResolveUiState.Error -> throw IllegalStateException(state.message)
            else -> throw IllegalStateException("没有读取到分享内容")
        }
    }

    fun folder(item: OrbItem, part: OrbPart?) {
        val vm = item.vm ?: return
        // Ignored while a folder is already opening or the item is cancelled, so double clicks
        // start one job.
        if (item.folderOpening || item.cancelled) return
        item.folderOpening = true; item.status = "识别中"; item.detail = "正在打开文件夹"
        // LAZY start assigns folderJob before the task runs, so stop can always cancel it.
        item.folderJob = scope.launch(start = CoroutineStart.LAZY) { openFolderTask(part, item, vm) }
        item.folderJob?.start()
    }

    fun saveSelected(item: OrbItem) {
        // Runs on the main scope; non-cancellation errors mark the item as failed unless it was
        // cancelled meanwhile.
        scope.launch {
            try {
                saveParts(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!item.cancelled) { fail(item, friendlyMessage(e)); saveLibrary() }
            }
        }
    }
    internal suspend fun saveParts(item: OrbItem) {
        // Nothing is saved for an item that is being removed.
        if (item.removalPending) return
        val selected = item.parts.filter { it.selected && !it.isFolder }
        if (selected.isEmpty()) { item.detail = "先选一份你想要的内容"; return }
        // The key is a digest of the sorted part identities joined by NUL, so choosing A then B
        // gives the same key as B then A.
        val selectionKey = orbDigest(selected.map { part ->
            part.file?.let { "file:${it.fid}:${it.pdirFid}" }
                ?: part.media?.let { "media:${it.url}:${it.audioUrl}:${it.motionUrl}" }
                ?: part.name
        }.sorted().joinToString("\u0000"))
        // A second call while a selection save runs is dropped, as is a repeat of a selection that
        // already produced tasks.
        if (item.selectionSaving || (item.taskIds.isNotEmpty() && item.lastSavedSelectionKey == selectionKey)) return
        item.selectionSaving = true
        val selectedRecipe = orbCaptureSelection(item, selected)
        item.selectionRecipe = selectedRecipe
        // The task count before saving shows afterwards whether this save added any task.
        val count = item.taskIds.size
        try {
            if (!holdTransfer(item)) return
            enqueueing.withLock { savePartsLocked(item, selected) }
            // The key is recorded only after a clean save that added tasks, so a failed or
            // cancelled save can be repeated with the same selection.
            if (!item.cancelled && item.pendingDownloadFailures == 0 && item.taskIds.size > count) {
                item.lastSavedSelectionKey = selectionKey
                item.selectionRecipe = selectedRecipe
                item.reselecting = false
            }
        } finally {
            item.selectionSaving = false
            // NonCancellable lets the slot be freed even when this coroutine was cancelled during
            // the save.
            withContext(NonCancellable) { releaseTransfer(item) }
        }
    }

    // ---- piece 9
    private suspend fun savePartsLocked(item: OrbItem, parts: List<OrbPart>) {
        // A stop that came while the item waited for the enqueue lock ends the save here.
        if (item.cancelled) return
        item.status = "获取中"; item.detail = "正在准备保存"; item.beginDownload()
        // Parts that carry a share file are named after those files.
        if (parts.any { it.file != null }) {
            // Share files name the item. For example, parts a, b, c, d give "a、b、c等4项", and a
            // single part gives its own name.
            item.title = if (parts.size == 1) parts.single().name else parts.take(3).joinToString("、") { it.name } + if (parts.size > 3) "等${parts.size}项" else ""
            item.contentKind = if (parts.size == 1) orbFileKind(parts.single().name) else "file"
        }
        // Share files go through the view model's batch download; the media branch below runs only
        // without a view model.
        item.vm?.let { vm ->
            vm.chooseDownloadDir(content.absolutePath)
            vm.exitMultiSelect()
            // Select every share file of the parts and hand them to the view model's batch download.
            parts.forEach { part -> part.file?.let { vm.toggleSelect(it) } }
            // Suspends until the batch ends. Folder routing goes through routeFolder, so share
            // folders land under the content folder.
            val result = vm.batchDownload(content.absolutePath) { folder, name -> routeFolder(this, folder, name) }.await()
            // Only ids not already present are added, so repeated saves don't duplicate tasks.
            item.taskIds += result.taskIds.filter { it !in item.taskIds }
            item.pendingDownloadFailures = result.failedCount
            item.pendingDownloadError = result.error.orEmpty().take(220)
            // A stop during the batch pauses every task the item has; the item shows "已停止" only
            // when it has none.
            if (item.cancelled || result.cancelled) {
                item.taskIds.forEach { manager.pause(it) }
                item.status = if (item.taskIds.isEmpty()) "已停止" else "已暂停"
                item.detail = "已停止准备，已获取的内容保留"
                saveLibrary()
                return
            }
            // The batch error text is shown when no task was created; without one, the login hint
            // is shown.
            if (result.taskIds.isEmpty()) error(result.error ?: "来源没有返回可保存的文件，可能需要登录")
            if (result.failedCount > 0) {
                item.detail = "已开始 ${result.taskIds.size} 份，${result.failedCount} 份未获取：${item.pendingDownloadError}"
                needsAttention = true
            }
            // Share items stop here; the media loop is only for parsed media.
            return
        }
        // A page index parsed from the link, when there is one; otherwise each part is numbered by
        // its position.
        val selected = runCatching { PixivParser.selectedPageIndex(URI(item.url)) }.getOrNull()
        parts.forEachIndexed { index, part ->
            if (item.cancelled) return
            val media = part.media ?: return@forEachIndexed
            // Characters that Windows forbids in file names, and control characters, become
            // underscores; the result is cut to 70 characters and trimmed.
            val base = item.title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").take(70).trim().ifBlank { "内容" }
            val ext = orbMediaExtension(media)
            // For example, title "cat", no page index, index 0 and ext "jpg" give "cat-1.jpg".
            // With a page index of 2, every part is numbered 3.
            val fileName = "$base-${(selected ?: index) + 1}.$ext"
            try {
                val id = manager.enqueue(media.url, fileName, media.headers, media.size, "video", item.url, audioUrl = media.audioUrl, audioHeaders = media.audioHeaders, motionUrl = media.motionUrl, saveDir = OrbDownloadFolders.route(content, content.absolutePath, fileName))
                item.taskIds += id
                if (item.cancelled) manager.pause(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Record how many parts, counting this one, were left unsaved.
                item.pendingDownloadFailures = parts.size - index
                item.pendingDownloadError = friendlyMessage(e)
                // For example, four parts failing at index 1 record 3 failures. The error is
                // rethrown to the caller.
                throw e
            }
        }
    }

    private fun saveTextFile(item: OrbItem) {
        val base = item.title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").take(70).ifBlank { "文案" }
        // The first six characters of the id are added, so two texts with the same title don't
        // overwrite each other.
        val file = File(OrbDownloadFolders.directory(content, "text.txt"), "$base-${item.id.take(6)}.txt")
        file.writeText(item.text)
        item.paths = (item.paths + file.absolutePath).distinct()
    }

    private fun completeTextSave(item: OrbItem) {
        // A blank text fails the item with an error instead of writing an empty file.
        if (item.text.isBlank()) error("这份内容没有文案")
        saveTextFile(item)
        item.bytesTotal = item.paths.sumOf { File(it).length() }
        item.bytesDone = item.bytesTotal
        item.status = "已保存"; item.progress = 1f; item.detail = "文案已保存"; saveLibrary()
    }

    // ---- piece 10
    private fun launchExternal(item: OrbItem, prepared: OrbPrepared.External? = null, sourceUrl: String = item.url) {
        // Queued until holdTransfer grants a slot inside the coroutine below.
        item.status = "排队中"
        item.detail = "正在准备获取"
        item.externalRunning = true
        // Each run gets a new generation, so the checks in an older run's finally can't reset the
        // state of a newer run.
        val generation = ++item.runGeneration
        var fallbackToImages = false
        scope.launch {
            // A per-run cancel file, deleted first so that a leftover from an earlier run can't
            // stop this one; stop writes "stop" into it.
            val request = File(data, "requests/${item.id}-$generation.cancel").apply {
                parentFile.mkdirs(); delete()
            }
            item.cancelFile = request
            try {
                if (holdTransfer(item)) {
                    // The number of live batch items, at least 1, is passed to the external run.
                    val batch = batchIds.distinct().count { id -> items.any { it.id == id && !it.removalPending } }.coerceAtLeast(1)
                    withContext(Dispatchers.IO) { runExternalDownload(item, generation, sourceUrl, request, prepared, { fallbackToImages = true }, batch, ::saveLibrary) }
                    // A run that ends without settling the item is a failure, unless it asked for
                    // the image fallback, was cancelled or has been replaced.
                    if (!fallbackToImages && !item.cancelled && generation == item.runGeneration
                        && item.status !in listOf("已保存", "需要处理")
                    ) fail(item, "没有产生完整文件，请重试")
                }
            } catch (e: Exception) {
                if (!item.cancelled && generation == item.runGeneration) fail(item, friendlyMessage(e))
            } finally {
                // The finally block always closes the preparation, frees the slot and removes the
                // cancel file, even after a failure.
                prepared?.close(); item.preparation = null; releaseTransfer(item); request.delete()
                // Only the newest run clears the running flag and the speed.
                if (item.runGeneration == generation) { item.externalRunning = false; item.speed = 0L }
                saveLibrary()
                // The fallback restarts recognition with imageFallback set, so resolve parses the
                // link itself instead of going external again.
                if (fallbackToImages && !item.cancelled) { item.imageFallback = true; startRecognition(item) }
            }
        }
    }

    fun stop(item: OrbItem, preserveTaskIds: Set<Long> = emptySet()) {
        // Bumping the revision ends any retry waiting for an external run, because that retry
        // compares its own revision.
        item.actionRevision += 1
        item.waitingRetry = null
        item.folderJob?.cancel()
        item.folderJob = null
        item.folderOpening = false
        // While an official download runs, stop only pauses it, and none of the cancellation below
        // is done.
        if (item.officialJob?.isActive == true) return pauseOfficial(item)
        item.loginResumeJob?.cancel()
        item.loginResumeJob = null
        item.finishDownload()
        item.cancelled = true
        item.recognitionJob?.cancel()
        item.recognitionJob = null
        // The slot is freed here only when no external run or task still uses it.
        if (!item.externalRunning && item.taskIds.isEmpty()) releaseTransfer(item)
        item.preparation?.cancel()
        item.preparation = null
        item.speed = 0
        item.vm?.cancelBatch()
        // Tells a running external process to stop through its cancel file.
        item.cancelFile?.writeText("stop")
        // Tasks listed in preserveTaskIds keep running; all others are paused.
        item.taskIds.filter { it !in preserveTaskIds }.forEach(manager::pause)
        item.status = if (item.taskIds.isEmpty() && !item.externalRunning) "已停止" else "已暂停"
        // A stopped item leaves the batch, so it no longer keeps a new batch from starting.
        if (item.status == "已停止") batchIds.remove(item.id)
        item.detail = if (item.resumeMode == "restart") "此来源需要重新获取，避免复用失效片段" else "已暂停，校验来源后继续获取"
        saveLibrary()
    }

    fun retry(item: OrbItem) {
        if (item.removalPending) {
            message = "正在停止并移除这份记录"
            return
        }
        // Derived items are rebuilt from their origin instead of fetched again.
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
        // Retrying a saved item clears its tasks, paths and parts for a full fetch again;
        // reselecting is set when a stored selection exists, so that selection is restored.
        if (item.status == "已保存") {
            item.taskIds.clear(); item.lastSavedSelectionKey = ""
            item.pendingDownloadFailures = 0; item.paths = emptyList(); item.vm = null
            item.parts.clear(); item.folderTrail.clear(); item.reselecting = item.selectionRecipe != null
            item.mediaInfo = OrbMediaInfo(); item.downloadMs = 0
        }
        // Saving continues for the other parts; the failed ones can be retried only after the item
        // settles.
        if (item.pendingDownloadFailures > 0 && item.status == "获取中") {
            message = "其余内容正在保存，完成后可重试未获取项"
            return
        }
        // Failed parts are fetched again from scratch, so the old tasks and counters are dropped.
        if (item.pendingDownloadFailures > 0) {
            item.taskIds.clear(); item.pendingDownloadFailures = 0; item.pendingDownloadError = ""
        }
        // Any later stop or retry bumps the revision and invalidates this one.
        val revision = ++item.actionRevision
        // Wait for the running external job before retrying.
        if (item.externalRunning) {
            item.waitingRetry = revision
            scope.launch {
                try {
                    // Checks every 120 ms until the external run ends or another action changes
                    // the revision.
                    while (item.externalRunning && item.actionRevision == revision) delay(120)
                    if (item.actionRevision != revision || !holdTransfer(item)) return@launch
                    retryAfterDelay(item, revision)
                } finally {
                    if (item.waitingRetry == revision) item.waitingRetry = null
                }
            }
            return
        }
        // A fresh claim with the current generation, so a retry can use a preparation made since.
        item.preparation = preparation.claim(
            orbPreparationKey(OrbInput(item.url, item.input, item.intent), preparationGeneration),
        )
        val ticket = item.preparation
        item.latency = ticket?.trace ?: latency.start()
        item.latency?.mark("accepted")
        // Puts the retried item back in the current batch.
        joinRetryBatch(items, batchIds, item)
        item.cancelled = false
        // Existing tasks are resumed in place once a slot is free, so their progress is kept.
        if (item.taskIds.isNotEmpty()) scope.launch {
            if (holdTransfer(item)) {
                item.beginDownload()
                item.taskIds.forEach(manager::resume)
                item.status = "获取中"
                // The manager leaves a finished task as it is and reports no change, so an item
                // whose tasks all finished (saved, then stopped) settles from the current tasks.
                if (manager.tasks.first().filter { it.id in item.taskIds }.all { it.status == 3 }) syncTaskStates()
                saveLibrary()
            }
        }
        // No transfers yet: resolve the source again.
        else { item.parts.clear(); startRecognition(item) }
        // Saved right away, so the new status is on disk before the launched work runs.
        saveLibrary()
    }

    fun remove(item: OrbItem, mode: String = "record") = removeLibraryItem(item, mode)

    // ---- piece 11
    fun open(item: OrbItem) {
        // A null target means no saved file is left to open.
        val target = orbOpenTarget(item)
        // Without a desktop program for the file (Linux: none registered for its type) Desktop.open
        // throws; like revealItem, the Orb says so instead of failing the window.
        if (target == null || runCatching { Desktop.getDesktop().open(target) }.isFailure) {
            message = "保存的内容暂时无法打开，请检查文件位置"
        } else {
            message = "正在打开文件"
        }
    }

    fun reveal() {
        // The folder opens through the desktop; a failure only changes the message.
        message = if (runCatching { Desktop.getDesktop().open(content) }.isSuccess) "正在打开内容文件夹" else "暂时无法打开文件位置，请稍后重试"
    }

    fun close(resumeOnNextStart: Boolean = false) {
        // Set first, so submit and requestShutdown ignore new calls during shutdown.
        closing = true
        localOperationJobs.toList().forEach(Job::cancel)
        // Only forgets the tracked jobs and doesn't cancel them.
        operationJobs.clear()
        localMedia.close()
        releasePreparation()
        // The ids must be written before the stop calls below change the active statuses, or the
        // resume list would be empty.
        if (resumeOnNextStart) recoverOrbIo { persistActiveItemIds(this) }
        // Active items are paused or stopped, so the saved library shows no running work.
        items.filter { it.status in listOf("获取中", "识别中", "排队中") }.forEach { stop(it) }
        saveLibrary()
        workers.close()
        // Cancelling the scope last ends the polling loops and collectors started in init.
        scope.cancel()
    }

    internal fun saveLibrary() {
        // Any failure is caught and schedules a new attempt in one second, instead of being thrown
        // into the caller.
        runCatching {
            // At most 200 items are written.
            val visibleItems = orbLibraryWindow(items, 200)
            val signature = visibleItems.joinToString("|", transform = ::itemSummary)
            val now = System.nanoTime()
            // No write is tried while a retry deadline is still in the future.
            if (
                libraryRetryAt != 0L &&
                now - libraryRetryAt < 0L
            ) return
            // Unchanged summaries within 1.5 seconds are skipped. Fields outside the summary, such
            // as bytesDone, reach disk only with a later save made after that window.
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
            // batch.json is written in place, before the library file.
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
            // The identity and time are updated only after the move succeeds, so a failed write is
            // retried.
            lastPersistIdentity = signature
            lastPersistAt = now
            libraryRetryAt = 0L
        }.onFailure {
            // The init loop calls saveLibrary again once this deadline passes.
            libraryRetryAt = System.nanoTime() + 1_000_000_000L
        }
    }


    private fun loadHistory() {
        // Without a history file, the library starts empty.
        if (!history.isFile) return
        // On a parse failure, readable rows stay in the list and a copy of the file on disk is
        // kept beside it.
        runCatching {
            val json = JSONArray(history.readText())
            var unreadable = false
            for (index in 0 until json.length()) {
                // Each row is read on its own, so one bad row skips only itself.
                val item = runCatching {
                    val row = json.getJSONObject(index)
                    // id and url are required; input defaults to the url and intent defaults to
                    // "all".
                    OrbItem(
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
                            // For example, paths "/a/x.mp4" and "/a/y.mp4" give the title
                            // "x.mp4、y.mp4".
                            paths.map { File(it).name }.filter(String::isNotBlank).distinct().takeIf(List<String>::isNotEmpty)?.let { names ->
                                title = buildString {
                                    append(names.take(3).joinToString("、"))
                                    if (names.size > 3) append("等${names.size}项")
                                }
                            }
                        }
                        row.optJSONArray("tasks")?.let { values -> List(values.length()) { values.getLong(it) }.forEach(taskIds::add) }
                        // States that don't settle are normalized: active ones are queued for
                        // resume, and each becomes paused when it has tasks and needs action
                        // otherwise.
                        if (status !in setOf("已保存", "需要处理", "已暂停", "已停止", "已转到官网")) {
                            if (status in setOf("识别中", "获取中", "排队中")) resumeAfterRestore.add(this)
                            status = if (taskIds.isNotEmpty()) "已暂停" else "需要处理"
                            detail = "上次尚未完成，点击继续获取"
                        }
                        // Ids saved at the last close are also resumed, unless the item is saved
                        // or needs action, or is already queued.
                        if (id in pendingResume && status !in setOf("已保存", "需要处理") && this !in resumeAfterRestore) resumeAfterRestore.add(this)
                    }
                }.getOrElse { unreadable = true; null } ?: continue
                items.add(item)
            }
            // Raising after the loop keeps the readable rows but still runs the backup and the
            // message below.
            if (unreadable) error("旧记录有无法读取的条目")
        }.onFailure {
            // A failed backup is ignored, so the message still appears.
            runCatching { history.copyTo(File(data, "content.json.bak"), overwrite = true) }
            message = "旧记录暂时无法读取，原文件仍保留"
        }
    }

    // ---- piece 12
  internal fun newResolveModel(prepared: OrbPrepared.Share? = null): ResolveViewModel {
    // onAccept runs before anything is built.
    prepared?.onAccept?.invoke()
    // Each view model gets new API objects; only the resolve repositories can come from a
    // preparation.
    val quarkApi = QuarkApi()
    val ucApi = UCApi()
    val xunleiApi = XunleiApi()
    val baiduApi = BaiduApi()
    val c139Api = C139Api()
    val pan123Api = Pan123Api()
    val pan115Api = Pan115Api()
    val guangyaApi = GuangYaApi()
    val ilanzouApi = ILanzouApi()
    val lanzouApi = LanzouApi()
    val quarkAccounts = QuarkAccountRepository(db.quarkAccountDao(), quarkApi)
    val ucAccounts = UCAccountRepository(db.ucAccountDao(), ucApi)
    val xunleiAccounts = XunleiAccountRepository(db.xunleiAccountDao(), xunleiApi)
    val baiduAccounts = BaiduAccountRepository(db.baiduAccountDao(), baiduApi)
    val c139Accounts = C139AccountRepository(db.c139AccountDao())
    val pan123Accounts = Pan123AccountRepository(db.pan123AccountDao(), pan123Api)
    val pan115Accounts = Pan115AccountRepository(db.pan115AccountDao(), pan115Api)
    val guangyaAccounts = GuangYaAccountRepository(db.guangyaAccountDao(), guangyaApi)
    val ilanzouAccounts = ILanzouAccountRepository(db.ilanzouAccountDao(), ilanzouApi)
    val lanzouAccounts = LanzouAccountRepository(db.lanzouAccountDao(), lanzouApi)
    // Token refresh and captcha refresh for this API go through the account repository built here.
    xunleiApi.refreshTokenProvider = { refreshToken -> xunleiAccounts.refreshAccessToken(xunleiApi, refreshToken) }
    xunleiApi.webCaptchaRefresher = { action, url -> xunleiAccounts.refreshWebCaptcha(action, url) }
    // A prepared repository is reused only when its type matches; otherwise a new one is built.
    // The Xunlei and GuangYa repositories are always new.
    val quark = prepared?.repository as? QuarkResolveRepository ?: QuarkResolveRepository(quarkApi)
    val uc = prepared?.repository as? UCResolveRepository ?: UCResolveRepository(ucApi)
    val xunlei = XunleiResolveRepository(
      xunleiApi,
      { xunleiAccounts.getAccessToken() },
      { xunleiAccounts.getCaptchaToken() },
      { xunleiAccounts.getUserId() },
      { xunleiAccounts.refreshAccessToken(xunleiApi) },
    )
    val baidu = prepared?.repository as? BaiduResolveRepository ?: BaiduResolveRepository(baiduApi)
    val c139 = prepared?.repository as? C139ResolveRepository ?: C139ResolveRepository(c139Api)
    val pan123 = prepared?.repository as? Pan123ResolveRepository
      ?: Pan123ResolveRepository(pan123Api, { pan123Accounts.accessToken() })
    val pan115 = prepared?.repository as? Pan115ResolveRepository ?: Pan115ResolveRepository(pan115Api)
    val guangya = GuangYaResolveRepository(guangyaApi, { guangyaAccounts.getAccessToken() })
    val ilanzouStorefront = prepared?.repository as? ILanzouResolveRepository
      ?: ILanzouResolveRepository(ilanzouApi, ilanzouAccounts)
    val lanzouStorefront = prepared?.repository as? LanzouResolveRepository
      ?: LanzouResolveRepository(lanzouApi)
    return ResolveViewModel(
      quarkAccounts, quark, ucAccounts, uc, xunleiAccounts, xunlei, baiduAccounts, baidu, c139Accounts, c139,
      pan123Accounts, pan123, pan115Accounts, pan115, guangyaAccounts, guangya, ilanzouAccounts, ilanzouStorefront,
      lanzouAccounts, lanzouStorefront, manager,
      db.bookmarkDao(), db.linkHistoryDao(), GitHubApi(), { "" },
    )
  }

  companion object {
    internal fun apiClient(): OkHttpClient = HttpClients.apiClient()
    internal fun downloadClient(): OkHttpClient = HttpClients.downloadClient()
    internal fun openInBrowser(uri: URI) = Desktop.getDesktop().browse(uri)

    /**
     * defaultSlots, retryLimit and concurrencyFor all return the fixed value 2.
     */
    private fun defaultSlots(): Int {
      return 2
    }

    private fun retryLimit(): Int {
      return 2
    }

    /**
     * The host string is ignored, so every host gets the same limit.
     */
    private fun concurrencyFor(path: String): Int {
      return 2
    }

    private fun contentPath(core: OrbCore): String {
      return core.content.absolutePath
    }

    /**
     * The fields are joined without separators. Byte counts, detail and progress are left out, so
     * changes to them alone don't count as a new library state.
     */
    private fun itemSummary(item: OrbItem): String {
      return item.id +
          item.status +
          item.title +
          item.paths +
          item.taskIds +
          item.favorite +
          item.mediaInfo.fingerprint +
          item.downloadMs +
          item.selectionRecipe +
          item.derivedKind
    }

    // Saves the ids of items that are still being fetched, detected or queued so they can be resumed.
    internal fun persistActiveItemIds(core: OrbCore) {
      val active = core.items.filter { it.status in listOf("获取中", "识别中", "排队中") }.map { it.id }
      // Overwrites the resume file, which the next start reads into pendingResume.
      core.resumeFile.writeText(JSONArray(active).toString())
    }

    internal fun routeFolder(
      core: OrbCore,
      mediaKind: String,
      rootTitle: String,
    ): String {
      // Routes a share folder under the current content folder, by media kind and root title.
      return OrbDownloadFolders.route(core.content, mediaKind, rootTitle)
    }

    private fun removeJobOnComplete(
      core: OrbCore,
      job: Job,
      cause: Throwable?,
    ) {
      // Takes the job out of the core's tracked set.
      core.localOperationJobs.remove(job)
    }

    private fun partName(part: OrbPart): String {
      return part.name
    }
  }
}
