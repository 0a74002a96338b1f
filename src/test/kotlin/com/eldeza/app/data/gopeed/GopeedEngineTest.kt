package com.eldeza.app.data.gopeed

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** The engine jobs through the real [GopeedEngine], installed from an archive of the stand-in in stubs/gopeed. */
class GopeedEngineTest {
    companion object {
        val work: File = Files.createTempDirectory("gopeed-test").toFile()

        /** Packs the stand-in engine the way a user gets it: a zip with the `gopeed` program in a folder. */
        fun standInArchive(): File = File(work, "gopeed-standin.zip").also { zip ->
            ZipOutputStream(zip.outputStream()).use { out ->
                File("stubs/gopeed").listFiles()!!.forEach { f ->
                    out.putNextEntry(ZipEntry("gopeed-standin/${f.name}"))
                    f.inputStream().use { it.copyTo(out) }
                }
            }
        }

        /** A local file server that sends [data] slowly (8 KiB every 10 ms) and honours Range. */
        fun slowFileServer(data: ByteArray): HttpServer =
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { ex ->
                    val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
                    if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
                    ex.sendResponseHeaders(if (from > 0) 206 else 200, (data.size - from).toLong())
                    runCatching {
                        ex.responseBody.use { out ->
                            for (at in from until data.size step 8192) {
                                out.write(data, at, minOf(8192, data.size - at))
                                out.flush()
                                Thread.sleep(10)
                            }
                        }
                    }
                }
                start()
            }

        fun waitFor(what: String, seconds: Int = 20, check: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (!check()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                Thread.sleep(50)
            }
        }

        @JvmStatic
        @AfterAll
        fun cleanUp() {
            runBlocking { GopeedEngine.stop() }
            work.deleteRecursively()
        }
    }

    @Test
    fun `install from an archive, start and read the version`() = runBlocking {
        val bin = GopeedEngine.installFromArchive(standInArchive())
        assertTrue(bin.canExecute(), "$bin")
        assertEquals(GopeedEngine.State.STOPPED, GopeedEngine.state.value)
        GopeedEngine.start(work)
        assertEquals(GopeedEngine.State.RUNNING, GopeedEngine.state.value)
        assertTrue(GopeedEngine.version().isNotBlank())
    }

    @Test
    fun `pause, continue and delete an engine task`() = runBlocking {
        GopeedEngine.installFromArchive(standInArchive())
        GopeedEngine.start(work)
        val data = Random.nextBytes(400_000)
        val server = slowFileServer(data)
        val dir = File(work, "dl")
        try {
            val url = "http://127.0.0.1:${server.address.port}/files/movie.bin"
            val id = GopeedEngine.createTask(url, dir.path, "movie.bin", mapOf("Cookie" to "a=1"), 4, "7")
            waitFor("first bytes") { (GopeedEngine.taskStatus(id)?.downloaded ?: 0) > 0 }
            GopeedEngine.pauseTask(id)
            val paused = GopeedEngine.taskStatus(id)!!
            assertEquals("pause", paused.status)
            Thread.sleep(300)
            assertEquals(paused.downloaded, GopeedEngine.taskStatus(id)!!.downloaded)
            assertFalse(File(dir, "movie.bin").exists())

            GopeedEngine.continueTask(id)
            waitFor("done") { GopeedEngine.taskStatus(id)?.status == "done" }
            assertArrayEquals(data, File(dir, "movie.bin").readBytes())
            assertEquals(File(dir, "movie.bin").path, GopeedEngine.taskDetail(id)!!.savePath)

            GopeedEngine.deleteTask(id)
            assertNull(GopeedEngine.taskStatus(id))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `uninstall stops the engine and removes it`() = runBlocking {
        GopeedEngine.installFromArchive(standInArchive())
        GopeedEngine.start(work)
        GopeedEngine.uninstall()
        assertEquals(GopeedEngine.State.NOT_INSTALLED, GopeedEngine.state.value)
        assertThrows<java.io.IOException> { runBlocking { GopeedEngine.version() } }
        assertThrows<IllegalStateException> { runBlocking { GopeedEngine.start(work) } }
        Unit
    }
}
