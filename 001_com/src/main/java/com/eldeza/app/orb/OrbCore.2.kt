package com.eldeza.app.orb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.eldeza.app.AppContext
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.ChunkDownloader
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.SourceProtection
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.data.repository.VideoParseRepository
import com.eldeza.app.util.WindowsToastNotifier
import java.io.File
import java.net.URI
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class OrbCore(
    private val clipboard: OrbClipboard,
    workerPool: OrbWorkerPool? = null,
    private val preparationClient: () -> OkHttpClient,
    localMediaEngine: OrbLocalMedia? = null,
    speechEngine: OrbSpeechClient? = null,
    private val officialBrowser: (URI) -> Unit,
) {
    /**
     * SupervisorJob keeps one failed loop from cancelling the others. Main keeps snapshot-state
     * changes on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val items: SnapshotStateList<OrbItem> = mutableStateListOf()
    private val batchIds: MutableList<String> = mutableListOf()
    private val preferences = OrbPreferences(
        File(AppContext.dataDir, "experience-settings.json"),
        OrbDownloadFolders.defaultRoot(),
        listOf(
            File(System.getenv("SHIQU_HOME") ?: AppContext.appRootDir.absolutePath, "内容"),
            File("D:/拾取/内容"),
        ),
    )
    private var candidateText = ""
    private var candidateSignature = ""
    /**
     * This placeholder remains until the first refreshStorage call, which happens after 15
     * seconds.
     */
    private var storage = JSONObject().put("temporaryBytes", 0).put("temporaryFiles", 0).put("busy", false)
    private var accounts = JSONArray()
    private val accountStates: MutableMap<String, String> = LinkedHashMap()
    private val sourceLoginFlow = OrbSourceLoginFlow()
    var message: String by mutableStateOf("复制链接，剩下的交给我")
    var needsAttention: Boolean by mutableStateOf(false)
    private val home = File(System.getenv("SHIQU_HOME") ?: AppContext.appRootDir.absolutePath)
    /**
     * Defaults to the 程序 folder under home unless SHIQU_PROGRAM is set.
     */
    private val program = File(System.getenv("SHIQU_PROGRAM") ?: File(home, "程序").absolutePath)
    private val workers = workerPool ?: OrbWorkerPool(program)

    internal val data = AppContext.dataDir
    private val history = File(data, "content.json")
    internal val preparation = OrbPreparation<OrbPrepared>(scope)
    /**
     * Only one native preparation may run at a time.
     */
    private val nativePreparationGate = Semaphore(1)
    private var preparationOrigin = ""
    private val latency = OrbLatency(File(data, "latency.json"))

    private val db = AppDatabase.get()

    init {
        WindowsToastNotifier.enabled = false
    }

    private val localMedia = localMediaEngine ?: OrbLocalMedia(program, File(data, "local-media"))

    val manager: DownloadManager = DownloadManager(
        db.downloadTaskDao(),
        ChunkDownloader(::downloadClient),
        { host -> concurrencyFor(host) },
        { contentPath(this) },
        { defaultSlots() },
        retryLimit = { retryLimit() },
        localOutputQuiet = localMedia::localOutputQuiet,
        contentRoot = { folder, stored -> routeFolder(this, folder, stored) },
    )

    internal val videoRepo = VideoParseRepository(VideoAccountRepository(db.videoAccountDao()))
    /**
     * At most four parses may run concurrently.
     */
    private val parsing = Semaphore(4)
    private val enqueueing = Mutex()
    internal val speech = speechEngine ?: OrbSpeechClient(program, data)
    private val operationJobs: MutableMap<String, Job> = LinkedHashMap()
    private val localOperationJobs = ConcurrentHashMap.newKeySet<Job>()
    /**
     * At most two transfers may hold the budget at once.
     */
    private val transferBudget = Semaphore(2)
    private val heldTransfers: MutableSet<String> = LinkedHashSet()
    private val resumeFile = File(data, "resume-pending.json")

    // 上次退出时未完成的条目 id；文件缺失或损坏时视为空
    private val pendingResume: Set<String> = runCatching {
        val array = JSONArray(resumeFile.readText())
        (0 until array.length()).map { array.getString(it) }.toSet()
    }.getOrDefault(emptySet())
    private val resumeAfterRestore: MutableList<OrbItem> = mutableListOf()

    /**
     * Runs only after every property declared above it is initialized, so pendingResume and
     * resumeAfterRestore already exist when loadHistory runs.
     */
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
                // Zero means no retry is pending. Comparing the nanoTime difference with zero,
                // rather than comparing the values directly, stays correct if the nanoTime values
                // wrap.
                if (libraryRetryAt != 0L && System.nanoTime() - libraryRetryAt >= 0L) {
                    saveLibrary()
                }
            }
        }

        scope.launch {
            while (isActive) {
                delay(15000L)
                // Storage scanning runs on IO so the Main loop is not blocked.
                withContext(Dispatchers.IO) {
                    refreshStorage()
                }
            }
        }

        scope.launch {
            delay(400L)
            // Iterates over a copy. Baidu items are only marked for user action and never retried
            // automatically.
            resumeAfterRestore.toList().forEach { item ->
                if (SourceProtection.isBaidu(item.url)) {
                    item.status = "需要处理"
                    item.detail = "请重新获取来源，继续保存；旧账号接口不会自动恢复"
                } else {
                    retry(item)
                }
            }
            resumeAfterRestore.clear()
            // Deleting the file after handling keeps the same items from resuming again on the
            // next start.
            resumeFile.delete()
        }

        // 只恢复仍存在于资料库中的批次条目
        runCatching {
            val array = JSONArray(File(data, "batch.json").readText())
            (0 until array.length()).map { array.getString(it) }
                .filter { id -> items.any { it.id == id } }
                .forEach { id -> batchIds.add(id) }
        }
        // If no saved batch survives, this falls back to the unfinished items. If everything is
        // saved, it uses the first item; an empty library leaves the batch empty.
        if (batchIds.isEmpty()) {
            batchIds.addAll(
                items.filter { it.status != "已保存" }.map { it.id }.ifEmpty { items.take(1).map { it.id } },
            )
        }

        scope.launch {
            manager.tasks.collect { tasks -> syncTasks(tasks) }
        }

        scope.launch {
            manager.stats.collect { stats -> applyStats(stats) }
        }
    }

    /**
     * Initializers here run after the init blocks above, so any value assigned to these during
     * init is replaced by these defaults.
     */
    private var lastPersistIdentity = ""
    private var libraryRetryAt = 0L
}
