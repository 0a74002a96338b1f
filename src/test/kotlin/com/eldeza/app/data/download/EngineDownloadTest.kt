/*
 * Tests DownloadManager when it hands a task to the external engine: a whole download, pausing,
 * resuming and deleting, and a magnet link that the engine fails. setUp resets the download
 * settings and installs the engine from the archive GopeedEngineTest.standInArchive() returns.
 * tearDown stops the HTTP server and the engine and sets the engine setting back to "builtin". A
 * local HttpServer streams the fixed 1,000,000-byte source slowly, so that a pause can land
 * midway. Tests follow both the database row, through await and task, and the engine's own record,
 * through GopeedEngine.taskStatus.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.download.TestDownloads.await
import com.eldeza.app.data.download.TestDownloads.bytes
import com.eldeza.app.data.download.TestDownloads.manager
import com.eldeza.app.data.download.TestDownloads.settings
import com.eldeza.app.data.download.TestDownloads.task
import com.eldeza.app.data.gopeed.GopeedEngine
import com.eldeza.app.data.gopeed.GopeedEngineTest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Downloads handed to the external engine by [DownloadManager], against the engine stand-in. */
class EngineDownloadTest {
    private lateinit var dir: String
    /**
     * bytes seeds by size, so every instance has the same content.
     */
    private val source = bytes(1_000_000)

    /** Sends [source] slowly (4 KiB every 10 ms) and honours Range, so a download can be paused midway. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${source.size - 1}/${source.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (source.size - from).toLong())
            // About 245 writes of 4 KiB with 10 ms pauses, roughly 2.5 s for the whole file. A
            // write error after the client disconnects, as on a pause, is swallowed.
            runCatching {
                ex.responseBody.use { out ->
                    for (at in from until source.size step 4096) {
                        out.write(source, at, minOf(4096, source.size - at))
                        Thread.sleep(10)
                    }
                }
            }
        }
        start()
    }
    /**
     * The server ignores the path and sends the source for any request.
     */
    private val url = "http://127.0.0.1:${server.address.port}/files/movie.bin"

    @BeforeEach
    fun setUp() = runBlocking {
        dir = TestDownloads.reset()
        GopeedEngine.installFromArchive(GopeedEngineTest.standInArchive())
        // Ends the block with Unit, so setUp compiles to a void method as JUnit requires.
        Unit
    }

    @AfterEach
    fun tearDown() {
        server.stop(0)
        runBlocking { GopeedEngine.stop() }
        settings.downloadEngine = "builtin"
    }

    @Test
    fun `with the engine setting on, a download goes through the engine and the file arrives`() {
        settings.downloadEngine = "gopeed"
        val id = runBlocking { manager.enqueue(url, "movie.bin", saveDir = dir) }
        val done = await(id, 3)
        // A non-empty engine task id shows that the engine, not the built-in downloader, ran the
        // task.
        assertTrue(done.engineTaskId.isNotEmpty())
        assertEquals(File(dir, "movie.bin").path, done.savePath)
        assertArrayEquals(source, File(done.savePath).readBytes())
        assertEquals(source.size.toLong(), done.downloadedSize)
    }

    @Test
    fun `an engine task pauses, continues and is deleted with its file`() {
        settings.downloadEngine = "gopeed"
        val id = runBlocking { manager.enqueue(url, "movie.bin", saveDir = dir) }
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 s until the row has an engine id and the engine reports bytes received,
        // so the pause comes mid-transfer.
        while (task(id)!!.engineTaskId.isEmpty() || (GopeedEngine.taskStatus(task(id)!!.engineTaskId)?.downloaded ?: 0) == 0L) {
            check(System.currentTimeMillis() < deadline) { "the engine did not start the download" }
            Thread.sleep(20)
        }
        val engineId = task(id)!!.engineTaskId
        manager.pause(id)
        await(id, 2)
        val paused = GopeedEngine.taskStatus(engineId)!!
        assertEquals("pause", paused.status)
        assertTrue(paused.downloaded < source.size, "${paused.downloaded}")

        manager.resume(id)
        val done = await(id, 3)
        // The resumed task keeps the engine task it had, rather than starting a new one.
        assertEquals(engineId, done.engineTaskId)
        assertArrayEquals(source, File(done.savePath).readBytes())

        manager.remove(id, deleteFiles = true)
        // Removal happens in the background; the row disappears when it is done.
        while (task(id) != null) Thread.sleep(20)
        // The engine no longer knows the task, and its file is gone.
        assertNull(GopeedEngine.taskStatus(engineId))
        assertFalse(File(done.savePath).exists())
    }

    @Test
    fun `a magnet link goes to the engine with the built-in engine chosen, and fails with the engine's reason, unretried`() {
        // Three retries are allowed, yet the log below must show none.
        settings.downloadRetryCount = 3
        val id = runBlocking {
            // reset left "builtin" as the engine setting; the magnet link must still go to the
            // engine.
            manager.enqueue("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=x", "x", saveDir = dir)
        }
        val failed = await(id, 4)
        assertTrue(failed.engineTaskId.isNotEmpty())
        val log = DownloadDebugLog.exportToFile(failed)!!.readText()
        // The failure text reported by the engine must appear in the task's log.
        assertTrue("[失败] no peers" in log, log)
        assertFalse("[重试]" in log, log)
    }
}
