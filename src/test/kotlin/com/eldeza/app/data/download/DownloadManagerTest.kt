/*
 * Runs the DownloadManager shared through TestDownloads against a loopback TestFileServer. The
 * cases cover whole downloads, pausing and resuming, retrying, removing, servers that ignore
 * Range, direct-write part files, queueing under a speed limit, and log export. Before each test,
 * setUp restores the default download settings and hands out a new save folder; each instance gets
 * its own server, which tearDown closes. The manager and its database persist across tests.
 * Because the manager works in the background, tests poll the task row with await or until: status
 * 3 is awaited as finished, 2 after a pause and 4 as failed.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads.await
import com.eldeza.app.data.download.TestDownloads.bytes
import com.eldeza.app.data.download.TestDownloads.manager
import com.eldeza.app.data.download.TestDownloads.settings
import com.eldeza.app.data.download.TestDownloads.until
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DownloadManagerTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh server with zeroed
     * counters.
     */
    private val server = TestFileServer()
    private lateinit var dir: String

    @BeforeEach
    fun setUp() {
        dir = TestDownloads.reset()
    }

    @AfterEach
    fun tearDown() = server.close()

    /**
     * Downloads from this test's server into the test's folder, using the file name as the saved
     * name, and returns the new task id.
     */
    private fun enqueue(name: String, threads: Int) = runBlocking {
        manager.enqueue(server.url(name), name, saveDir = dir, threads = threads)
    }

    /**
     * Waits for status 3 and then reads the file the manager wrote.
     */
    private fun saved(id: Long) = File(await(id, 3).savePath).readBytes()

    @Test
    fun `single and multi connection downloads save the source bytes`() {
        // 3 MiB plus 123 bytes, so a split into ranges cannot divide it evenly.
        val source = bytes(3 * 1024 * 1024 + 123)
        server.files["a.bin"] = source
        assertArrayEquals(source, saved(enqueue("a.bin", threads = 1)))
        val multi = enqueue("a.bin", threads = 4)
        assertArrayEquals(source, saved(multi))
        // The second download of the same name into the same folder must not overwrite the first,
        // and it gets " (1)" before the extension.
        assertEquals("a (1).bin", File(TestDownloads.task(multi)!!.savePath).name)
        // The counter covers both downloads, and more than 8 Range requests must have arrived in
        // total.
        assertTrue(server.rangeRequests.get() > 8, "ranges: ${server.rangeRequests.get()}")
    }

    @Test
    fun `pause keeps the bytes on disk and resume continues from them`() {
        val source = bytes(2 * 1024 * 1024)
        server.files["p.bin"] = source
        // 512 KiB/s makes the 2 MiB file take about four seconds, so a pause after 300 KiB lands
        // midway.
        settings.downloadSpeedLimit = 512L * 1024
        val id = enqueue("p.bin", threads = 2)
        until { (TestDownloads.task(id)?.downloadedSize ?: 0) >= 300 * 1024 }
        manager.pause(id)
        val paused = await(id, 2)
        assertTrue(paused.downloadedSize in 300L * 1024 until source.size, "${paused.downloadedSize}")
        val sentBefore = server.bytesSent.get()
        settings.downloadSpeedLimit = 0
        manager.resume(id)
        assertArrayEquals(source, saved(id))
        // The bytes sent after resuming must stay below 2,097,152 - 204,800 = 1,892,352. Resuming
        // from the 300 KiB or more already on disk needs at most 1,789,952 bytes, so a resume that
        // keeps its bytes passes.
        assertTrue(server.bytesSent.get() - sentBefore < source.size - 200 * 1024, "resume fetched the whole file again")
    }

    @Test
    fun `a failed download is retried and completes`() {
        val source = bytes(600 * 1024)
        server.files["r.bin"] = source
        // Every request is answered with 500, and reset left the retry count at 0, so the task
        // ends in status 4.
        server.failStatus = 500
        val id = enqueue("r.bin", threads = 2)
        await(id, 4)
        server.failStatus = 0
        manager.retry(id)
        // Waits until the task has left status 4, because await aborts when it sees status 4 while
        // waiting for 3.
        until { TestDownloads.task(id)!!.status != 4 }
        assertArrayEquals(source, saved(id))
    }

    @Test
    fun `a source that rejects the download (403) fails at once, without retries`() {
        server.files["x.bin"] = bytes(1000)
        server.failStatus = 403
        // Retries are allowed here, yet the 403 must end the task within a second.
        settings.downloadRetryCount = 3
        val started = System.currentTimeMillis()
        await(enqueue("x.bin", threads = 2), 4)
        assertTrue(System.currentTimeMillis() - started < 1000, "retried a rejected source")
    }

    @Test
    fun `remove deletes the record and only with deleteFiles the saved file`() {
        server.files["k.bin"] = bytes(1000)
        val keep = enqueue("k.bin", threads = 1)
        val kept = File(await(keep, 3).savePath)
        // Keeps the saved file. The plain remove below, with the default argument, is expected to
        // delete it.
        manager.remove(keep, deleteFiles = false)
        val drop = enqueue("k.bin", threads = 1)
        val dropped = File(await(drop, 3).savePath)
        manager.remove(drop)
        // Removal completes in the background, so both rows are polled until they are gone.
        until { TestDownloads.task(keep) == null && TestDownloads.task(drop) == null }
        assertTrue(kept.isFile)
        assertFalse(dropped.exists())
    }

    @Test
    fun `a server that ignores Range still gives the whole file`() {
        val source = bytes(1024 * 1024 + 7)
        server.files["i.bin"] = source
        // Every response becomes a 200 with the whole body, even when four connections are
        // requested.
        server.ignoreRange = true
        assertArrayEquals(source, saved(enqueue("i.bin", threads = 4)))
    }

    @Test
    fun `direct write modes write a part file beside the target and commit it`() {
        val source = bytes(2 * 1024 * 1024 + 5)
        server.files["d.bin"] = source
        settings.directWriteSingleThread = true
        assertArrayEquals(source, saved(enqueue("d.bin", threads = 1)))
        // Both direct-write settings are now on. The 512 KiB/s limit lets the pause at 1300 KiB
        // land before the end.
        settings.directWriteMultiThread = true
        settings.downloadSpeedLimit = 512L * 1024
        val id = enqueue("d.bin", threads = 4)
        until { (TestDownloads.task(id)?.downloadedSize ?: 0) >= 1300 * 1024 }
        manager.pause(id)
        val part = File(await(id, 2).directPart)
        // A paused direct write leaves three files: the part file, its plan file and its done
        // file.
        assertTrue(part.isFile && DownloadSaver.directPlanFile(part).isFile && DownloadSaver.directDoneFile(part).isFile, "${TestDownloads.task(id)} ${File(dir).list()!!.toList()}")
        settings.downloadSpeedLimit = 0
        manager.resume(id)
        assertArrayEquals(source, saved(id))
        // After the commit, only the two finished files remain in the folder; the part file and
        // both side files are gone.
        assertEquals(listOf("d (1).bin", "d.bin"), File(dir).list()!!.sorted())
    }

    @Test
    fun `queue, speed limit and live progress`() {
        // One slot at 256 KiB/s: each 768 KiB file takes about three seconds, and the second must
        // wait for the first.
        settings.maxConcurrentDownloads = 1
        settings.downloadSpeedLimit = 256L * 1024
        val source = bytes(768 * 1024)
        server.files["s.bin"] = source
        val started = System.currentTimeMillis()
        val first = enqueue("s.bin", threads = 2)
        val second = enqueue("s.bin", threads = 2)
        var sawProgress = false
        var sawSpeed = false
        until {
            // One query, so both rows are seen at the same moment.
            val tasks = runBlocking { AppDatabase.get().downloadTaskDao().listAll() }.filter { it.id == first || it.id == second }
            // Either may take the one slot first; the other waits until it is done.
            assertTrue(tasks.count { it.status == 1 } <= 1, "both tasks ran at once")
            if (tasks.any { it.status == 1 && it.downloadedSize in 1 until source.size }) sawProgress = true
            // manager.stats holds the live statistics keyed by task id; seeing any speed above
            // zero is enough.
            if (tasks.any { (manager.stats.value[it.id]?.speed ?: 0) > 0 }) sawSpeed = true
            check(tasks.none { it.status == 4 })
            // The wait ends only when both tasks are finished; the check above aborts it if either
            // fails.
            tasks.all { it.status == 3 }
        }
        assertTrue(System.currentTimeMillis() - started >= 1500, "speed limit not honoured")
        assertTrue(sawProgress && sawSpeed, "progress=$sawProgress speed=$sawSpeed")
        settings.downloadSpeedLimit = 0
        assertArrayEquals(source, saved(second))
    }

    @Test
    fun `a task's debug log exports to a file`() {
        server.files["l.bin"] = bytes(1000)
        val task = await(enqueue("l.bin", threads = 1), 3)
        // The log of a finished task must contain the "[完成]" marker.
        val out = DownloadDebugLog.exportToFile(task)!!
        assertTrue("[完成]" in out.readText(), out.readText())
    }
}
