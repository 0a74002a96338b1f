/*
 * Holds the shared fixtures for the download tests. TestDownloads keeps one SettingsRepository and
 * a lazily built DownloadManager whose providers call that repository every time they are invoked,
 * so a setting a test changes reaches the manager the next time it asks. reset restores the
 * download defaults and returns a new temporary folder. task, await and until poll the database
 * every 20 ms up to a deadline; bytes gives repeatable content; streams checks media files with
 * ffmpeg and ffprobe. TestFileServer serves files from memory on a loopback port and keeps
 * counters that tests assert on.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.prefs.SettingsRepository
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

/** The download manager built the way the main screen builds it: settings providers and the app database. */
object TestDownloads {
    /**
     * One repository shared by the tests and the manager's providers; a test's setters change what
     * the manager reads next.
     */
    val settings = SettingsRepository()

    /**
     * Built on first use, so the database and HTTP client are only opened when a test needs them.
     * Once built, it stays for the rest of the JVM.
     */
    val manager: DownloadManager by lazy {
        DownloadManager(
            dao = AppDatabase.get().downloadTaskDao(),
            chunkDownloader = ChunkDownloader(clientProvider = { HttpClients.downloadClient() }),
            maxConnectionsProvider = { host -> settings.getDownloadThreads(host) },
            downloadDirProvider = { settings.getDownloadDir() },
            maxTasksProvider = { settings.getMaxConcurrentDownloads() },
            speedLimitProvider = { settings.getDownloadSpeedLimit() },
            retryTimesProvider = { settings.getDownloadRetryCount() },
            keepAwakeProvider = { settings.getKeepAwakeWhileDownloading() },
            showSpeedProvider = { settings.getNotificationShowSpeed() },
            directWriteSingleProvider = { settings.getDirectWriteSingleThread() },
            directWriteMultiProvider = { settings.getDirectWriteMultiThread() },
            gopeedEngineEnabledProvider = { settings.isGopeedEngineEnabled() },
        )
    }

    /** Default download settings, a fresh save folder. */
    fun reset(): String {
        settings.downloadEngine = "builtin"
        settings.downloadSpeedLimit = 0
        settings.maxConcurrentDownloads = 3
        // Zero retries makes a failing source end in status 4 without delay.
        settings.downloadRetryCount = 0
        settings.directWriteSingleThread = false
        settings.directWriteMultiThread = false
        return Files.createTempDirectory("yunx-dl").toString()
    }

    fun task(id: Long): DownloadTaskEntity? = runBlocking { AppDatabase.get().downloadTaskDao().get(id) }

    /** Waits until the task reaches [status]; fails on the failed status unless that is awaited. */
    fun await(id: Long, status: Int, seconds: Long = 30): DownloadTaskEntity {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            val t = task(id)
            if (t?.status == status) return t
            // A missing row (null) keeps the wait going. Status 4 throws at once unless 4 is the
            // awaited status.
            check(t?.status != 4 || status == 4) { "task $id failed" }
            Thread.sleep(20)
        }
        // The message includes the last row read, which shows where the task stopped.
        error("task $id did not reach status $status: ${task(id)}")
    }

    /** Waits (at most [seconds]) until [done]. */
    fun until(seconds: Long = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        // done() is checked before the deadline, so a condition that has just become true still
        // returns normally.
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The seed defaults to the size, so two calls with the same size give identical bytes:
     * EngineDownloadTest's source and each check rely on this.
     */
    fun bytes(size: Int, seed: Int = size) = Random(seed).nextBytes(size)

    /** The stream types of [file] (e.g. [video, audio]) when ffmpeg decodes all of it without an error, else none. */
    fun streams(file: File): List<String> {
        // Decodes the whole file into ffmpeg's null output with errors only. stderr is merged and
        // read before waitFor, so any message or a non-zero exit counts as failure, and a full
        // pipe cannot block the process.
        val decode = ProcessBuilder("ffmpeg", "-v", "error", "-i", file.path, "-f", "null", "-").redirectErrorStream(true).start()
        if (decode.inputStream.readBytes().isNotEmpty() || decode.waitFor() != 0) return emptyList()
        // Prints one codec_type per stream.
        return ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.path)
            .start().inputStream.bufferedReader().readLines().filter(String::isNotBlank).distinct() // a TS lists its program's streams again
    }
}

/** Serves files from memory on loopback; answers Range with 206 unless [ignoreRange]. */
class TestFileServer : AutoCloseable {
    /**
     * Keys are paths without the leading slash, because handle strips it.
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    @Volatile var ignoreRange = false
    /** Non-zero: every request is answered with this status. */
    @Volatile var failStatus = 0
    val bytesSent = AtomicLong()
    val rangeRequests = AtomicInteger()
    /**
     * Request paths as received, with the leading slash.
     */
    val requested: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Start offset of every Range request. */
    val rangeStarts: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /**
     * Port 0 lets the system pick a free port. The cached pool serves parallel range requests at
     * the same time, and ex.use closes each exchange after handle.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> ex.use { handle(it) } }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun handle(ex: HttpExchange) {
        requested += ex.requestURI.path
        val body = files[ex.requestURI.path.removePrefix("/")]
        // An unknown name gets 404, and failStatus overrides every known one. A length of -1 means
        // the response has no body.
        if (body == null || failStatus != 0) return ex.sendResponseHeaders(if (body == null) 404 else failStatus, -1)
        // Only the form "bytes=from-to" or "bytes=from-" is parsed. With ignoreRange set, the
        // header is dropped and the whole file is sent with 200.
        val range = ex.requestHeaders.getFirst("Range")?.takeUnless { ignoreRange }?.removePrefix("bytes=")?.split('-')
        var from = 0
        var to = body.size - 1
        if (range != null) {
            rangeRequests.incrementAndGet()
            from = range[0].toInt()
            rangeStarts += from.toLong()
            // An open or oversized end is clamped. For a 3000-byte file, "bytes=1000-" gives
            // 1000-2999 with length 2000.
            to = range[1].toIntOrNull()?.coerceAtMost(body.size - 1) ?: to
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        }
        ex.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
        var pos = from
        while (pos <= to) {
            // Writes 16 KiB at a time and adds to bytesSent after each write, so the count covers
            // only what was written before a client stopped reading.
            val n = minOf(16 * 1024, to - pos + 1)
            ex.responseBody.write(body, pos, n)
            bytesSent.addAndGet(n.toLong())
            pos += n
        }
    }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}
