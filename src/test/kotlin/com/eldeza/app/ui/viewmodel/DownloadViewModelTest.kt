/*
 * Tests DownloadViewModel on top of the shared TestDownloads.manager, with the bytes served by a
 * TestFileServer whose files map can be filled or replaced in the middle of a test. Every test
 * resets the download folder, enqueues through a helper, and polls the view model's downloads flow
 * by task id. Also covered are grouping folder downloads, the per-chunk debug view with a forced
 * reconnect, rendering the Downloads screen, and revealing and exporting logs in a child JVM whose
 * PATH holds a fake xdg-open.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.ChildJvm
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.ChunkDebug
import com.eldeza.app.data.download.DownloadDebugLog
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.download.TestDownloads.await
import com.eldeza.app.data.download.TestDownloads.bytes
import com.eldeza.app.data.download.TestDownloads.manager
import com.eldeza.app.data.download.TestDownloads.settings
import com.eldeza.app.data.download.TestDownloads.until
import com.eldeza.app.data.download.TestFileServer
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.ui.screens.DownloadScreen
import com.eldeza.app.ui.screens.exportDownloadLog
import com.eldeza.app.ui.screens.revealDownload
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DownloadViewModelTest {
    /**
     * A fresh server per test instance, closed after each test.
     */
    private val server = TestFileServer()
    private lateinit var dir: String
    /**
     * Built through its Factory with empty CreationExtras, the same way a ViewModelProvider would
     * build it.
     */
    private val vm = DownloadViewModel.Factory(manager).create(DownloadViewModel::class, CreationExtras.Empty)

    @BeforeEach
    fun setUp() {
        dir = TestDownloads.reset()
    }

    @AfterEach
    fun tearDown() = server.close()

    private fun enqueue(name: String, threads: Int = 2) = runBlocking {
        // The URL uses only the last path segment, while the name keeps its folders, so
        // "album/sub/b.bin" fetches b.bin but is saved under album/sub.
        manager.enqueue(server.url(name.substringAfterLast('/')), name, saveDir = dir, threads = threads)
    }

    /**
     * Returns null once a task has been removed from the list.
     */
    private fun listed(id: Long) = vm.downloads.value.firstOrNull { it.id == id }

    @Test
    fun `the list shows queued, running, paused, done and failed tasks - pause, resume, cancel and retry`() {
        // One slot makes the second v.bin wait as queued; at 128 KiB/s the 1 MiB file takes about
        // 8 s, long enough to see progress and speed.
        settings.maxConcurrentDownloads = 1
        settings.downloadSpeedLimit = 128L * 1024
        val source = bytes(1024 * 1024)
        server.files["v.bin"] = source
        // w.bin is not served yet, so this task ends failed, which the test treats as status 4.
        val failed = enqueue("w.bin")
        until { listed(failed)?.status == 4 }
        val running = enqueue("v.bin")
        until { listed(running)?.status == 1 }
        val queued = enqueue("v.bin")
        until {
            listed(queued)?.status == 0 && listed(running)?.let { it.status == 1 && it.downloadedSize > 0 } == true &&
                (vm.stats.value[running]?.speed ?: 0) > 0
        }
        // Pausing the running task frees the only slot, so the queued one starts.
        vm.pause(listed(running)!!)
        until { listed(running)?.status == 2 && listed(queued)?.status == 1 }
        vm.cancel(listed(queued)!!)
        until { listed(queued) == null }
        // Lifting the limit and serving w.bin lets the retry of the failed task finish.
        settings.downloadSpeedLimit = 0
        server.files["w.bin"] = source
        vm.resume(listed(failed)!!)
        vm.resume(listed(running)!!)
        until { listed(failed)?.status == 3 && listed(running)?.status == 3 }
        assertArrayEquals(source, File(listed(failed)!!.savePath).readBytes())
        assertArrayEquals(source, File(listed(running)!!.savePath).readBytes())
    }

    @Test
    fun `redownload starts over into a new file and keeps the old one, remove with files deletes the new one`() {
        val source = bytes(700 * 1024)
        server.files["r.bin"] = source
        val first = await(enqueue("r.bin"), 3)
        // A redownload writes to a new path and logs "[重新下载]", and the old file stays on disk.
        vm.redownload(first)
        until { TestDownloads.task(first.id)!!.let { it.status == 3 && it.savePath != first.savePath } }
        val again = TestDownloads.task(first.id)!!
        assertArrayEquals(source, File(again.savePath).readBytes())
        assertTrue(File(first.savePath).isFile)
        assertTrue("[重新下载]" in DownloadDebugLog.lines(first.id).joinToString())
        // Removing with files deletes only the new file; the first copy survives.
        vm.remove(again, deleteFiles = true)
        until { TestDownloads.task(first.id) == null && !File(again.savePath).exists() }
        assertTrue(File(first.savePath).isFile)
    }

    @Test
    fun `a folder download is one group per top folder and save root, plain files stay single`() {
        listOf("a.bin", "b.bin", "c.bin", "d.bin").forEach { server.files[it] = bytes(1000) }
        // Here album gets a.bin and sub/b.bin, other gets c.bin, and d.bin has no folder, so it
        // must stay a single.
        val ids = listOf("album/a.bin", "album/sub/b.bin", "other/c.bin", "d.bin").map { enqueue(it, threads = 1) }
        ids.forEach { await(it, 3) }
        val (folders, singles) = vm.group(vm.downloads.value.filter { it.id in ids })
        assertEquals(listOf("album" to 2, "other" to 1), folders.map { it.name to it.tasks.size }.sortedBy { it.first })
        assertTrue(folders.all { it.root == File(dir).absolutePath }, folders.map { it.root }.toString())
        assertEquals(listOf(ids[3]), singles.map { it.id })
    }

    @Test
    fun `the debug view lists the chunks in flight with their speed, and a forced reconnect resumes the chunk`() {
        // At 256 KiB/s the 2 MiB file is slow enough to catch a chunk that has between 16 KiB and
        // half of its size and a nonzero speed.
        settings.downloadSpeedLimit = 256L * 1024
        val source = bytes(2 * 1024 * 1024)
        server.files["c.bin"] = source
        val id = enqueue("c.bin")
        var chunk: ChunkDebug? = null
        until {
            chunk = vm.chunkDebug(id).firstOrNull { it.received in 16 * 1024..it.size / 2 && it.bps > 0 }
            chunk != null
        }
        val c = chunk!!
        // The new range request must start inside the chunk's span, after its start, which shows
        // the chunk resumed and did not restart.
        assertTrue(vm.forceReconnect(id, c))
        until { server.rangeStarts.any { it > c.start && it < c.start + c.size } }
        settings.downloadSpeedLimit = 0
        assertArrayEquals(source, File(await(id, 3).savePath).readBytes())
        assertTrue("[手动重连]" in vm.logLines(id).joinToString())
        // Once the task is done, no chunks are listed as in flight.
        assertTrue(vm.chunkDebug(id).isEmpty())
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test
    fun `the Downloads tab draws its cards and folder groups`() {
        server.files["g.bin"] = bytes(1000)
        listOf("g.bin", "dir/g.bin").map { enqueue(it, threads = 1) }.forEach { await(it, 3) }
        until { vm.downloads.value.size >= 2 }
        // An offscreen 900×700 scene; the test passes if the screen composes and renders without
        // throwing.
        val scene = ImageComposeScene(900, 700) {
            MaterialTheme { DownloadScreen(TopAppBarDefaults.pinnedScrollBehavior(), vm) }
        }
        scene.render()
        scene.close()
    }

    @Test
    fun `export a task's log and open the saved file's folder through the file manager`() {
        val bin = Files.createTempDirectory("yunx-fake-bin").toFile()
        val opened = File(bin, "opened.txt")
        // This script appends each argument to opened.txt, so every folder that was opened is
        // recorded.
        File(bin, "xdg-open").apply {
            writeText("#!/bin/sh\necho \"$1\" >> '${opened.absolutePath}'\n")
            setExecutable(true)
        }
        val saved = File(dir, "s.bin").apply { writeText("x") }
        // Runs RevealAndExport.main in a separate process with the fake bin folder first on the
        // PATH, and returns its exit code and output.
        val (code, out) = ChildJvm.run(
            RevealAndExport::class.java.name, saved.absolutePath,
            env = mapOf("PATH" to "${bin.absolutePath}:${System.getenv("PATH")}"),
        )
        assertEquals(0, code, out)
        // Two lines are expected: the saved file's folder and the folder of the exported log.
        until { opened.isFile && opened.readLines().size == 2 }
        val folders = opened.readLines()
        assertTrue(File(dir).absolutePath in folders, folders.toString())
        // The exported file is picked out of the other folder because its name appears in the
        // printed snackbar message.
        val export = File(folders.single { it != File(dir).absolutePath }).listFiles()!!.single { "已导出完整下载日志（${it.name}）" in out }
        assertTrue("[完成] s.bin" in export.readText(), export.readText())
        // Without a file manager the log is still exported, and the message says where it is.
        val (_, bare) = ChildJvm.run(
            RevealAndExport::class.java.name, saved.absolutePath,
            env = mapOf("PATH" to Files.createTempDirectory("yunx-no-bin").toString()),
        )
        // The path is cut from between "已导出完整下载日志（" and "），但无法打开所在位置"; an empty result fails the
        // assertion.
        val path = bare.substringAfter("已导出完整下载日志（", "").substringBefore("），但无法打开所在位置")
        assertTrue(path.isNotEmpty() && File(path).isFile, bare)
    }
}

/** In a child JVM with a fake `xdg-open` on the PATH: the folder button of a done task, then the debug view's log export. */
object RevealAndExport {
    /**
     * Makes main a static method so the child JVM can start the object as a main class.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        // A finished task whose savePath is the file passed by the parent test.
        val task = DownloadTaskEntity(id = 990001, url = "", fileName = "s.bin", savePath = args[0], status = 3)
        // The exported log must contain this entry, which the parent checks as "[完成] s.bin".
        DownloadDebugLog.record(task.id, "完成", "s.bin")
        revealDownload(task)
        runBlocking { exportDownloadLog(task) }
        // Prints the queued snackbar messages so the parent can read them from the child's output.
        println(SnackbarController.queue.state.value.events.joinToString { it.message })
    }
}
