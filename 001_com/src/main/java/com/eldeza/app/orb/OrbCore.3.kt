package com.eldeza.app.orb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.SourceProtection
import com.eldeza.app.data.network.SourceProtectionException
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

internal class OrbCore(
    internal val clipboard: OrbClipboard = OrbClipboard(),
    workerPool: OrbWorkerPool? = null,
    internal val preparationClient: () -> OkHttpClient = { apiClient() },
    localMedia: OrbLocalMedia? = null,
    speechClient: OrbSpeechClient? = null,
    internal val officialBrowser: (URI) -> Unit = { openInBrowser(it) },
) {
    // SupervisorJob keeps one failing child from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val items = mutableStateListOf<OrbItem>()
    val batchIds = mutableListOf<String>()
    private val preferences = OrbPreferences(scope)

    var candidate: JSONObject? = null
    internal var candidateText = ""
    internal var candidateSignature = ""
    var storage: JSONObject = JSONObject()
    var storageOperation = false
    var accounts = JSONArray()
    val accountStates = mutableMapOf<String, String>()

    val sourceLoginFlow = OrbSourceLoginFlow(scope)

    var message by mutableStateOf("")
    var needsAttention by mutableStateOf(false)
    val home = File(System.getProperty("user.home"), "Orb")
    val program = File(home, "program")
    internal val workers = workerPool ?: OrbWorkerPool()
    internal val preparation = OrbPreparation(scope, preparationClient(), workers, ::applyPrepared)
    internal val nativePreparationGate = workers.manifestGate
    @Volatile internal var preparationGeneration = 0L
    internal var preparationOrigin = "none"
    internal val latency = OrbLatency(home, preferences)
    val db = OrbDatabaseStore.database(home)
    internal val localMedia = localMedia ?: OrbLocalMedia()
    val manager = DownloadManager(db, scope, officialNetwork = preparationClient, localMedia = this.localMedia)
    internal val speech = speechClient ?: OrbSpeechClient()
    internal val operationJobs = mutableMapOf<String, Job>()
    private val localOperationJobs = ConcurrentHashMap.newKeySet<Job>()
    internal var closing = false
    // Limits how many transfers may run at the same time.
    private val transferBudget = Semaphore(SourceProtection.OfficialDownloadLimit)
    private val heldTransfers = mutableSetOf<String>()

    val settings: JSONObject
        get() = preferences.snapshot()

    internal fun changePreferences(values: JSONObject) {
        preferences.update(values)
    }

    var receiving: Boolean
        get() = settings.optBoolean("receiving", true)
        set(value) {
            preferences.update(JSONObject().put("receiving", value))
            // Turning receiving off drops a preparation only when it came from the clipboard.
            if (!value && preparationOrigin == "clipboard") releasePreparation()
        }

    val content: File
        get() = OrbDownloadFolders.prepare(File(settings.getString("saveDirectory")))

    internal fun trackLocalOperation(job: Job) {
        localOperationJobs += job
        // The set only holds unfinished jobs; it is concurrent because completion handlers may run
        // on other threads.
        job.invokeOnCompletion { localOperationJobs -= job }
    }

    internal suspend fun closeGracefully(resumeOnNextStart: Boolean = false) {
        closing = true
        // Snapshot first, because each completion handler removes its job from the set.
        val jobs = localOperationJobs.toList()
        jobs.forEach(Job::cancel)
        // Waits at most 3.5 s for cancelled jobs, then closes regardless.
        withTimeoutOrNull(3500L) { jobs.forEach { it.join() } }
        close(resumeOnNextStart)
    }

    internal fun requestShutdown(resumeOnNextStart: Boolean = false, onClosed: () -> Unit) {
        // The closing flag makes a second shutdown request a no-op.
        if (closing) return
        closing = true
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            closeGracefully(resumeOnNextStart)
            onClosed()
        }
    }

    internal fun persistLibrary() = saveLibrary()

    internal fun addLibraryItem(item: OrbItem) {
        // Newest items go first.
        items.add(0, item)
        saveLibrary()
    }

    internal fun resumeOrigin(item: OrbItem) = startRecognition(item)

    // Waits for a free transfer slot, polling until one frees up, the item is cancelled
    // or source protection rejects its URL.
    private suspend fun holdTransfer(item: OrbItem): Boolean {
        SourceProtection.current.check(item.url)
        // Re-entrant: an item that already holds a permit keeps it and never takes a second one.
        if (item.id in heldTransfers) return true
        while (!transferBudget.tryAcquire()) {
            if (item.cancelled) return false
            SourceProtection.current.check(item.url)
            delay(40)
        }
        // Release the permit before calling check, so it is not kept if check throws for this URL.
        if (SourceProtection.current.blocked(item.url)) {
            transferBudget.release()
            SourceProtection.current.check(item.url)
        }
        if (item.cancelled) {
            transferBudget.release()
            return false
        }
        heldTransfers += item.id
        return true
    }

    internal suspend fun holdOfficialTransfer(item: OrbItem): Boolean {
        if (item.id in heldTransfers) return true
        while (!transferBudget.tryAcquire()) {
            if (item.cancelled) return false
            if (SourceProtection.current.blockedOfficialPage(item.url)) {
                throw SourceProtectionException("来源访问已暂停")
            }
            delay(40)
        }
        // The page may have become blocked, or the item cancelled, while it waited; the permit is
        // returned and no exception is thrown here.
        if (item.cancelled || SourceProtection.current.blockedOfficialPage(item.url)) {
            transferBudget.release()
            return false
        }
        heldTransfers += item.id
        return true
    }

    internal fun releaseTransfer(item: OrbItem) {
        // A permit is released only for an id that holds one, so repeated calls cannot raise the
        // semaphore above its limit.
        if (heldTransfers.remove(item.id)) transferBudget.release()
    }

}
