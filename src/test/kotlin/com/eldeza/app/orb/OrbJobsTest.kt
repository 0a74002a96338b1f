package com.eldeza.app.orb

import com.eldeza.app.StandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The Orb's jobs, through the OrbCore the launcher builds and its host loop, against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OrbJobsTest {
    private val root: File = Files.createTempDirectory("orb-content").toFile()
    private var clip = ""
    private lateinit var core: OrbCore
    private lateinit var control: File
    private var quits = 0
    private val host = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun onMain(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    private fun waitFor(what: String, seconds: Int = 30, test: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!runBlocking(Dispatchers.Main) { test() }) {
            check(System.currentTimeMillis() < end) { "timed out: $what; " + core.items.joinToString { "${it.status} ${it.detail}" } }
            Thread.sleep(100)
        }
    }

    private fun command(body: JSONObject) =
        File(control, "commands/${System.nanoTime()}.json").writeText(body.toString())

    private fun githubFile(path: String, size: Int): String {
        StandIn.admin("github/repos", JSONObject().put("owner", "orb").put("name", "files").put("branch", "main")
            .put("files", JSONObject().put(path, JSONObject().put("size", size))))
        return "https://raw.githubusercontent.com/orb/files/main/$path"
    }

    @BeforeAll
    fun start() {
        StandIn.base
        onMain {
            core = OrbCore(clipboard = OrbClipboard(read = { clip }, sequence = { null }))
            core.changePreferences(JSONObject().put("saveDirectory", root.absolutePath))
            control = orbControlDirectory(core)
        }
        host.launch { runOrbHost(core, control) { quits++ } }
    }

    @AfterAll
    fun stop() {
        host.coroutineContext[kotlinx.coroutines.Job]?.cancel()
    }

    private fun submitted(url: String): OrbItem {
        command(JSONObject().put("command", "submit").put("text", url))
        waitFor("item for $url") { core.items.any { it.url == url } }
        return core.items.first { it.url == url }
    }

    @Test
    fun directFileSavedInItsCategoryAndSnapshotWritten() {
        val item = submitted(githubFile("docs/guide.pdf", 5000))
        waitFor("saved") { item.status == "已保存" }
        val saved = File(item.paths.single())
        assertEquals(File(root, "其他文件"), saved.parentFile)
        assertEquals(5000L, saved.length())
        waitFor("snapshot") { File(control, "state.json").readText().contains(item.id) }
    }

    @Test
    fun clipboardLinkBecomesCandidateAndAcceptedIsSubmitted() {
        val url = githubFile("pics/photo.png", 3000)
        clip = "看看这个 $url"
        waitFor("candidate") { core.candidate != null }
        command(JSONObject().put("command", "candidateAccept").put("candidateId", core.candidate!!.optString("id")))
        waitFor("submitted") { core.items.any { it.url == url && it.status == "已保存" } }
        assertEquals(File(root, "图片"), File(core.items.first { it.url == url }.paths.single()).parentFile)
    }

    @Test
    fun controlFilesAct() {
        File(control, "receive.request").writeText("false")
        waitFor("receiving off") { !core.receiving }
        File(control, "show.request").writeText("")
        waitFor("view relayed") { File(control, "orb-view.request").isFile }
        assertEquals("panel", File(control, "orb-view.request").readText())
        File(control, "receive.request").writeText("true")
        waitFor("receiving on") { core.receiving }
    }
}
