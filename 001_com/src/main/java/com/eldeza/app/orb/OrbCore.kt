package com.eldeza.app.orb

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.repository.VideoParseRepository
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

internal class OrbCore(
    context: Context,
    private val clipboard: OrbClipboard,
    private val preparationClient: () -> OkHttpClient,
    private val officialBrowser: (URI) -> Unit,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val manager: DownloadManager,
    internal val videoRepo: VideoParseRepository
) {
    /**
     * As a snapshot state list, changes here trigger Compose recomposition.
     */
    private val items = mutableStateListOf<OrbItem>()
    private val batchIds = mutableListOf<String>()
    /**
     * Using the application context keeps this long-lived helper from retaining an Activity.
     */
    private val preferences = OrbPreferences(context.applicationContext)
    private var candidate: JSONObject? = null
    private var candidateText = ""
    private var candidateSignature = ""
    private lateinit var storage: JSONObject
    private var storageOperation = false
    private var accounts = JSONArray()
    private val accountStates = mutableMapOf<String, String>()
    private val sourceLoginFlow = OrbSourceLoginFlow()
    private var message by mutableStateOf("")
    private var needsAttention by mutableStateOf(false)
    /**
     * getExternalFilesDir returns null when external storage is unavailable, so data falls back to
     * internal storage. Worker program, data and history paths all derive from this directory.
     */
    private val home = File(context.getExternalFilesDir(null) ?: context.filesDir, "data")
    private val workers = OrbWorkerPool(home)
    private val program = workers.program
    internal val data = workers.data
    private val history = workers.history
    private val preparation = OrbPreparation<OrbPrepared>()
    /**
     * A single permit lets only one native preparation run at a time.
     */
    private val nativePreparationGate = Semaphore(1)

    // Bumped to invalidate preparations started earlier.
    @Volatile
    private var preparationGeneration = 0L
    private val latency = OrbLatency(context.applicationContext, data)
    private val localMedia = OrbLocalMedia(context.applicationContext)
    /**
     * A single permit lets only one parse run at a time.
     */
    private val parsing = Semaphore(1)
    private val enqueueing = Mutex()
    private var preparationOrigin = ""
    private val speech = OrbSpeechClient(preparationClient, data, preferences)
    private val operationJobs = mutableMapOf<String, Job>()
    /**
     * Unlike operationJobs, this concurrent key set can take adds and removes from several threads
     * without a lock.
     */
    private val localOperationJobs = ConcurrentHashMap.newKeySet<Job>()
    private var closing = false
    private val transferBudget = Semaphore(1)
    private val heldTransfers = mutableSetOf<String>()
    private val resumeFile = File(data, "pending-operations.json")
    private val pendingResume = mutableSetOf<String>()
    private val resumeAfterRestore = mutableListOf<OrbItem>()
    private var lastPersistIdentity = ""
    private var lastPersistAt = 0L
    private var libraryRetryAt = 0L
}
