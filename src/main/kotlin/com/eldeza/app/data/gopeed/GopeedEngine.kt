/*
 * Runs a locally installed download kernel as a child process and drives it through a
 * token-protected loopback HTTP API. Installing, uninstalling, starting, stopping and
 * syncInstalledState all run under one lock, and each updates state. stopLocked clears apiBase, so
 * call fails at once with "not started" until the next launch. launchLocked picks a free loopback
 * port, makes a new token, spawns the process and polls /info until it answers, the process exits
 * or 15 s pass. Every API operation goes through call, which unwraps the code/msg/data envelope
 * and turns a non-zero code into EngineException.
 */
package com.eldeza.app.data.gopeed

import com.eldeza.app.AppContext
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.util.Log
import com.eldeza.app.util.WindowsTitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * 外部下载引擎（Gopeed 内核）。
 *
 * 内核程序由用户从压缩包安装到 `<dataDir>/gopeed/kernel`，启动时监听 127.0.0.1 的随机端口，
 * 通过本地 REST API（`/api/v1/...`，请求头 `X-Api-Token`）驱动。应答为
 * `{"code":0,"msg":"","data":...}`，code 非 0 时 msg 为原因。设了替身（[HttpClients.standIn]）时，
 * 它经环境变量 `YUNX_STANDIN` 交给内核。
 *
 * 部分调用方不是挂起函数（[taskStatus]、[taskDetail]、[continueTask]、[applyRuntimeConfig]），
 * 这些是阻塞调用，应在 IO 线程调用；其余为挂起函数，自行切到 IO。
 */
object GopeedEngine {
    private const val TAG = "YunX-Gopeed"
    /**
     * How long launchLocked waits for /info to answer after spawning the kernel.
     */
    private const val START_TIMEOUT_MS = 15_000L

    enum class State { NOT_INSTALLED, STOPPED, STARTING, RUNNING }

    /** 任务快照（轮询用）。status：ready / running / wait / pause / error / done。 */
    data class TaskView(
        val id: String,
        val status: String,
        val name: String,
        val totalSize: Long,
        val downloaded: Long,
        val speed: Long,
        val error: String,
    )

    /** 任务结果：保存位置与用时（毫秒，不含暂停）。 */
    data class TaskDetail(
        val id: String,
        val name: String,
        val savePath: String,
        val totalSize: Long,
        val usedMillis: Long,
    )

    /** P2P 节点数；-1 表示不适用或未知。 */
    data class PeerInfo(val seeds: Int, val peers: Int, val totalPeers: Int)

    /**
     * Carries the envelope's non-zero code; being an IOException subclass, it can be told apart
     * from plain transport IOExceptions.
     */
    class EngineException(val code: Int, message: String) : IOException(message)

    private val rootDir: File get() = File(AppContext.dataDir, "gopeed")
    private val kernelDir: File get() = File(rootDir, "kernel")
    /**
     * Matched case-insensitively anywhere below the kernel directory.
     */
    private val binaryName = if (WindowsTitleBar.isWindows) "gopeed.exe" else "gopeed"
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * NO_PROXY keeps loopback API calls away from any system proxy; the 30 s read timeout bounds
     * each blocking call.
     */
    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val lock = Any()
    /**
     * Derived from whether a binary exists on disk; no process runs yet.
     */
    private val _state = MutableStateFlow(if (binary() != null) State.STOPPED else State.NOT_INSTALLED)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Volatile so threads that use call outside the lock see the latest process, apiBase and
     * token.
     */
    @Volatile private var process: Process? = null
    @Volatile private var apiBase = ""
    @Volatile private var token = ""
    /**
     * Registered at most once; it reads process when it runs, so it destroys whichever kernel is
     * current at JVM exit.
     */
    private var shutdownHook: Thread? = null

    /**
     * Walks the whole kernel tree, so an archive that nests the binary in a subfolder still works;
     * the first match in walk order wins.
     */
    private fun binary(): File? = kernelDir.takeIf { it.isDirectory }
        ?.walk()?.firstOrNull { it.isFile && it.name.equals(binaryName, ignoreCase = true) }

    /** 按内核文件是否存在刷新 [state]（运行中不变）。 */
    fun syncInstalledState() {
        synchronized(lock) {
            // When the process is gone, stopLocked clears the old apiBase and sets state from the
            // files on disk.
            if (process?.isAlive != true) stopLocked()
        }
    }

    /**
     * 从用户选的压缩包（.zip）或内核程序本身安装，替换已装的内核；返回内核程序。
     */
    suspend fun installFromArchive(archive: File): File = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (!archive.isFile) throw IOException("文件不存在：$archive")
            // The running kernel is stopped before any of its files are touched.
            stopLocked()
            // Unpacks into a staging directory first, so an archive without the binary leaves the
            // installed kernel as it was.
            val staging = File(rootDir, "kernel.new").apply { deleteRecursively(); mkdirs() }
            // Anything not ending in .zip is copied as the binary itself, under the platform's
            // binary name.
            if (archive.name.endsWith(".zip", ignoreCase = true)) unzip(archive, staging)
            else archive.copyTo(File(staging, binaryName))
            val found = staging.walk().firstOrNull { it.isFile && it.name.equals(binaryName, ignoreCase = true) }
            if (found == null) {
                staging.deleteRecursively()
                throw IOException("压缩包中没有内核程序 $binaryName")
            }
            kernelDir.deleteRecursively()
            if (!staging.renameTo(kernelDir)) throw IOException("无法写入 $kernelDir")
            // Rebuilds the binary path under kernelDir from its path relative to staging, e.g.
            // bin/gopeed; setExecutable is needed because ZipInputStream extraction keeps no Unix
            // permissions.
            val bin = File(kernelDir, found.relativeTo(staging).path).apply { setExecutable(true) }
            _state.value = State.STOPPED
            Log.i(TAG, "内核已安装：$bin")
            bin
        }
    }

    private fun unzip(archive: File, dest: File) {
        // The trailing separator makes the prefix exact, so a sibling such as kernel.new2 cannot
        // pass as inside kernel.new.
        val root = dest.canonicalPath + File.separator
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val out = File(dest, entry.name)
                // An entry whose canonical path leaves dest, e.g. ../x, aborts the whole install.
                if (!out.canonicalPath.startsWith(root)) throw IOException("压缩包条目越界：${entry.name}")
                if (entry.isDirectory) out.mkdirs()
                else out.apply { parentFile.mkdirs() }.outputStream().use { zip.copyTo(it) }
            }
        }
    }

    /** 停止内核并删除它及其数据。 */
    fun uninstall() {
        synchronized(lock) {
            stopLocked()
            // Also deletes the storage directory and engine.log, not only the kernel.
            rootDir.deleteRecursively()
            _state.value = State.NOT_INSTALLED
            Log.i(TAG, "内核已删除")
        }
    }

    /**
     * 启动内核（已在运行则不重启），下载根目录 [baseDir] 写入其配置。
     * 未安装、进程退出或超时未应答时抛出异常。
     */
    suspend fun start(baseDir: File) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // Spawns only when no live process exists; the config PUT runs on every start, so the
            // download directory always follows baseDir.
            if (process?.isAlive != true) launchLocked()
            call("PUT", "/config", JSONObject().put("downloadDir", baseDir.absolutePath))
            Unit
        }
    }

    private fun launchLocked() {
        val bin = binary() ?: run {
            _state.value = State.NOT_INSTALLED
            throw IllegalStateException("下载引擎内核未安装")
        }
        // Port 0 asks the OS for a free loopback port, which is released at once and passed to the
        // kernel.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // A new 32-hex-character token on each launch, sent by call as X-Api-Token.
        val key = UUID.randomUUID().toString().replace("-", "")
        val storage = File(rootDir, "storage").apply { mkdirs() }
        _state.value = State.STARTING
        val p = try {
            ProcessBuilder(
                bin.absolutePath, "--host", "127.0.0.1", "--port", "$port",
                "--token", key, "--storage", storage.absolutePath,
            ).directory(bin.parentFile).redirectErrorStream(true)
                .redirectOutput(File(rootDir, "engine.log"))
                .apply { HttpClients.standIn?.let { environment()["YUNX_STANDIN"] = it.toString() } }
                .start()
        } catch (e: IOException) {
            // A failed spawn puts state back to STOPPED before rethrowing, and process stays
            // unset.
            _state.value = State.STOPPED
            throw e
        }
        // apiBase and token are set before polling because call needs them to reach /info.
        process = p
        apiBase = "http://127.0.0.1:$port/api/v1"
        token = key
        if (shutdownHook == null) {
            shutdownHook = Thread { process?.destroy() }.also { Runtime.getRuntime().addShutdownHook(it) }
        }
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        // Any /info failure, including connection refused while the kernel is still binding, means
        // not ready; it is retried every 100 ms.
        while (runCatching { call("GET", "/info") }.isFailure) {
            val reason = when {
                // Exit is checked before the deadline, so a crashed kernel reports its exit code,
                // not a timeout.
                !p.isAlive -> "下载引擎已退出（${p.exitValue()}）"
                System.currentTimeMillis() > deadline -> "下载引擎启动超时"
                else -> null
            }
            if (reason != null) {
                // stopLocked kills the process if it is still alive and resets state before the
                // error is thrown.
                stopLocked()
                throw IOException(reason)
            }
            Thread.sleep(100)
        }
        _state.value = State.RUNNING
        Log.i(TAG, "下载引擎已启动：127.0.0.1:$port")
    }

    suspend fun restart(baseDir: File) {
        stop()
        start(baseDir)
    }

    suspend fun stop() = withContext(Dispatchers.IO) { synchronized(lock) { stopLocked() } }

    private fun stopLocked() {
        process?.let { p ->
            p.destroy()
            // Asks the process to stop, forces it after 5 s, then waits up to 5 s more.
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
            Log.i(TAG, "下载引擎已停止")
        }
        process = null
        apiBase = ""
        _state.value = if (binary() != null) State.STOPPED else State.NOT_INSTALLED
    }

    suspend fun version(): String = io { (call("GET", "/info") as JSONObject).getString("version") }

    /**
     * 新建任务，返回引擎的任务 id。[connections] 为 0 时由引擎决定；[extra] 随任务记下（行 id）。
     */
    suspend fun createTask(
        url: String,
        destPath: String,
        name: String,
        headers: Map<String, String>,
        connections: Int,
        extra: String,
        trackers: List<String> = emptyList(),
    ): String = io {
        // Headers and trackers go inside req.extra, while the extra string is stored as a label on
        // the task.
        val req = JSONObject()
            .put("url", url)
            .put("extra", JSONObject().put("header", JSONObject(headers)).put("trackers", JSONArray(trackers)))
            .put("labels", JSONObject().put("extra", extra))
        val opt = JSONObject()
            .put("name", name)
            .put("path", destPath)
            .put("extra", JSONObject().put("connections", connections))
        // The data field holds the new task id, which toString returns as a string.
        call("POST", "/tasks", JSONObject().put("req", req).put("opt", opt)).toString()
    }

    suspend fun pauseTask(id: String) {
        io { call("PUT", "/tasks/$id/pause", JSONObject()) }
    }

    /** 阻塞调用。 */
    fun continueTask(id: String) {
        call("PUT", "/tasks/$id/continue", JSONObject())
    }

    /** 删除任务（已下载的文件留给调用方处理）。 */
    suspend fun deleteTask(id: String) {
        io { call("DELETE", "/tasks/$id") }
    }

    /** 阻塞调用；引擎未运行、任务不存在或查询失败时为 null。 */
    fun taskStatus(id: String): TaskView? = task(id)?.let {
        // A missing size becomes -1, meaning unknown; other numbers default to 0 and strings to
        // empty.
        TaskView(
            id = it.getString("id"),
            status = it.optString("status"),
            name = it.optString("name"),
            totalSize = it.optLong("size", -1),
            downloaded = it.optLong("downloaded"),
            speed = it.optLong("speed"),
            error = it.optString("error"),
        )
    }

    /** 阻塞调用；同 [taskStatus]，为 null 的情形相同。 */
    fun taskDetail(id: String): TaskDetail? = task(id)?.let {
        val name = it.optString("name")
        val dir = it.optString("path")
        // savePath joins path and name; an empty name falls back to the directory alone.
        TaskDetail(
            id = it.getString("id"),
            name = name,
            savePath = if (name.isEmpty()) dir else File(dir, name).path,
            totalSize = it.optLong("size", -1),
            usedMillis = it.optLong("used"),
        )
    }

    /**
     * A blank id returns null without a request; any failure, including an engine not started or
     * an unknown task, also gives null.
     */
    private fun task(id: String): JSONObject? =
        if (id.isBlank()) null else runCatching { call("GET", "/tasks/$id") as JSONObject }.getOrNull()

    /** 任务的错误原因；没有错误时为空串。 */
    suspend fun taskError(id: String): String = io { (call("GET", "/tasks/$id") as JSONObject).optString("error") }

    /** 任务当前的连接数。 */
    suspend fun taskConnections(id: String): Int = io { stats(id).optInt("connections") }

    suspend fun taskPeerInfo(id: String): PeerInfo = io {
        // Missing counts default to -1, the value PeerInfo uses for unknown.
        stats(id).let { PeerInfo(it.optInt("seeds", -1), it.optInt("peers", -1), it.optInt("totalPeers", -1)) }
    }

    private fun stats(id: String) = call("GET", "/tasks/$id/stats") as JSONObject

    /** 阻塞调用。设置引擎同时运行的任务数，返回引擎实际采用的值。 */
    fun applyRuntimeConfig(desired: Int): Int =
        (call("PUT", "/config", JSONObject().put("maxRunning", desired)) as JSONObject).getInt("maxRunning")

    /**
     * Moves a blocking call onto the IO dispatcher for the suspend functions.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /** 发一个 API 请求，返回应答的 data（可能为 [JSONObject.NULL]）。 */
    private fun call(method: String, path: String, body: JSONObject? = null): Any {
        // An empty apiBase means there was no launch or stopLocked has run, so the call fails
        // before any request is sent.
        val base = apiBase.ifEmpty { throw IOException("下载引擎未启动") }
        val request = Request.Builder()
            .url(base + path)
            .header("X-Api-Token", token)
            .method(method, body?.toString()?.toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not a JSON object, such as an HTML error page, becomes an IOException
            // carrying the HTTP status.
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: throw IOException("下载引擎应答无效（HTTP ${resp.code}）")
            // A missing code counts as -1, so any reply without code 0 is an error; an empty msg
            // falls back to the HTTP status.
            val code = json.optInt("code", -1)
            if (code != 0) throw EngineException(code, json.optString("msg").ifEmpty { "HTTP ${resp.code}" })
            // data may be a JSONObject, JSONArray, scalar or NULL, and callers cast it to the type
            // they expect; a missing field also yields NULL.
            return json.opt("data") ?: JSONObject.NULL
        }
    }
}
