/*
 * Runs the Orb's jobs end to end through one OrbCore and its host loop. Most tests drive it by
 * writing request and command files into its control folder, then poll the core's items until a
 * status appears. A single test instance keeps root, core, control and the host coroutine for
 * every test, so state left by one test is seen by the next; each test uses its own URLs and
 * repository names to keep its items apart. Core calls and state reads run on Dispatchers.Main
 * through onMain and waitFor. The quit test has the highest order and so runs last, because it
 * shuts the core down and replaces it.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import com.eldeza.app.StandIn
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.video.VideoPlatform
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.repository.Pan115AccountRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** The Orb's jobs, through the OrbCore the launcher builds and its host loop, against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class OrbJobsTest {
    /**
     * Save folder for every item; the tests check files in its subfolders 视频, 图片, 文案, 其他文件 and
     * 已收藏.
     */
    private val root: File = Files.createTempDirectory("orb-content").toFile()
    /**
     * Text that the core's clipboard reader returns; a test sets it to offer a link.
     */
    private var clip = ""
    private lateinit var core: OrbCore
    private lateinit var control: File
    /**
     * Set by the shutdown callback handed to the host loop; the quit test waits for it.
     */
    private var closed = false
    /**
     * With SupervisorJob, a failing child does not cancel the scope; stop cancels the scope's job.
     */
    private val host = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Runs block on the Main dispatcher and waits for it to finish.
     */
    private fun onMain(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    /**
     * Polls test on Main every 100 ms until it returns true. Past the deadline it fails with a
     * message naming what it waited for and listing every item's url, status and detail.
     */
    private fun waitFor(what: String, seconds: Int = 30, test: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!runBlocking(Dispatchers.Main) { test() }) {
            check(System.currentTimeMillis() < end) { "timed out: $what; " + core.items.joinToString { "${it.url} ${it.status} ${it.detail}" } }
            Thread.sleep(100)
        }
    }

    /**
     * Each command goes in its own file named by System.nanoTime(), so commands written back to
     * back get distinct, increasing names.
     */
    private fun command(body: JSONObject) =
        File(control, "commands/${System.nanoTime()}.json").writeText(body.toString())

    /**
     * Registers a repository named after the first path segment, holding path with size bytes on
     * branch main, and returns its raw file URL. For example, d1/guide.pdf becomes repository d1
     * with the URL path orb/d1/main/d1/guide.pdf.
     */
    private fun githubFile(path: String, size: Int): String {
        val repo = path.substringBefore('/')
        StandIn.admin("github/repos", JSONObject().put("owner", "orb").put("name", repo).put("branch", "main")
            .put("files", JSONObject().put(path, JSONObject().put("size", size))))
        return "https://raw.githubusercontent.com/orb/$repo/main/$path"
    }

    @BeforeAll
    fun start() {
        // Read only for its effect; the value is discarded.
        StandIn.base
        // Deletes the saved items, batch and pending-resume files in the data folder so the core
        // starts with no earlier items.
        listOf("content.json", "batch.json", "resume-pending.json").forEach { File(AppContext.dataDir, it).delete() }
        onMain {
            // The clipboard reads clip, and its sequence always gives null.
            core = OrbCore(clipboard = OrbClipboard(read = { clip }, sequence = { null }))
            core.changePreferences(JSONObject().put("saveDirectory", root.absolutePath))
            // The tests write request files and commands into this folder and read state.json from
            // it.
            control = orbControlDirectory(core)
        }
        // The host loop runs for the whole class. Its shutdown callback asks the core to shut down
        // with resume on the next start, then sets closed.
        host.launch { runOrbHost(core, control) { core.requestShutdown(resumeOnNextStart = true) { closed = true } } }
    }

    @AfterAll
    fun stop() {
        // Cancels the host loop before closing the core on Main.
        host.coroutineContext[kotlinx.coroutines.Job]?.cancel()
        onMain { core.close() }
    }

    /**
     * Returns the live item; its status and paths change as the job runs, so later waits read it
     * directly.
     */
    private fun submitted(url: String): OrbItem {
        command(JSONObject().put("command", "submit").put("text", url))
        waitFor("item for $url") { core.items.any { it.url == url } }
        return core.items.first { it.url == url }
    }

    @Test
    fun directFileSavedInItsCategoryAndSnapshotWritten() {
        val item = submitted(githubFile("d1/guide.pdf", 5000))
        waitFor("saved") { item.status == "已保存" }
        val saved = File(item.paths.single())
        // A PDF lands in 其他文件 with all 5000 bytes.
        assertEquals(File(root, "其他文件"), saved.parentFile)
        assertEquals(5000L, saved.length())
        // Waits until state.json in the control folder lists this item's id.
        waitFor("snapshot") { File(control, "state.json").readText().contains(item.id) }
    }

    @Test
    fun clipboardLinkBecomesCandidateAndAcceptedIsSubmitted() {
        val url = githubFile("d2/photo.png", 3000)
        // The link sits among other words, as pasted text would.
        clip = "看看这个 $url"
        waitFor("candidate") { core.candidate != null }
        // Accepting refers to the candidate by its id; the accepted link is then submitted and
        // saved like a typed one.
        command(JSONObject().put("command", "candidateAccept").put("candidateId", core.candidate!!.optString("id")))
        waitFor("submitted") { core.items.any { it.url == url && it.status == "已保存" } }
        // A PNG goes to 图片.
        assertEquals(File(root, "图片"), File(core.items.first { it.url == url }.paths.single()).parentFile)
    }

    @Test
    fun controlFilesAct() {
        // receive.request holds true or false and switches receiving.
        File(control, "receive.request").writeText("false")
        waitFor("receiving off") { !core.receiving }
        File(control, "show.request").writeText("")
        // show.request is answered by writing orb-view.request, here with panel.
        waitFor("view relayed") { File(control, "orb-view.request").isFile }
        assertEquals("panel", File(control, "orb-view.request").readText())
        // Receiving is turned back on, since later tests share this core.
        File(control, "receive.request").writeText("true")
        waitFor("receiving on") { core.receiving }
    }

    @Test
    fun settingsWithAnUnusableFolderChangeNothing() {
        val notAFolder = File(root, "not-a-folder.txt").apply { writeText("x") }
        onMain {
            // The update is rejected as a whole: the folder is a file, so animations stays true
            // and saveDirectory stays root.
            core.updateSettings(JSONObject().put("animations", false).put("saveDirectory", notAFolder.path))
            assertTrue(core.settings.getBoolean("animations"))
            assertEquals(root.canonicalPath, core.settings.getString("saveDirectory"))
        }
        notAFolder.delete()
    }

    /**
     * Waits for 已保存, then checks that the item has exactly one file and that it is inside
     * root/folder.
     */
    private fun saved(item: OrbItem, folder: String): File {
        waitFor("saved") { item.status == "已保存" }
        return File(item.paths.single()).also { assertEquals(File(root, folder), it.parentFile) }
    }

    @Test
    fun videoLinkSavedThenAudioExtractedAndTranscribed() {
        val item = submitted("https://v.m.chenzhongtech.com/fw/photo/3xstandin0001")
        // The Kuaishou link saves one video file holding a video and an audio stream.
        assertEquals(listOf("video", "audio"), TestDownloads.streams(saved(item, "视频")))
        // extractAudio adds a separate item whose derivedKind is audio.
        command(JSONObject().put("command", "extractAudio").put("itemId", item.id))
        waitFor("audio item") { core.items.any { it.derivedKind == "audio" && it.status == "已保存" } }
        val audio = core.items.first { it.derivedKind == "audio" }
        assertTrue(File(audio.paths.single()).length() > 0)
        command(JSONObject().put("command", "transcribe").put("itemId", item.id))
        // Transcribing gets a longer 60-second wait, and the text must start with the duration,
        // here 2.0 seconds.
        waitFor("text item", 60) { core.items.any { it.derivedKind == "transcribe" && it.status == "已保存" } }
        val text = File(core.items.first { it.derivedKind == "transcribe" }.paths.single()).readText()
        assertTrue(text.startsWith("时长 2.0 秒"), text)
    }

    @Test
    fun workerFetchesWhatTheOrbHandsIt() {
        // The words before the link set the item's intent to audio. An empty derivedKind tells
        // this item apart from the derived audio item of another test.
        command(JSONObject().put("command", "submit").put("text", "只要音频 https://v.m.chenzhongtech.com/fw/photo/3xstandin0001"))
        waitFor("audio intent item") { core.items.any { it.intent == "audio" && it.derivedKind.isEmpty() } }
        val item = core.items.first { it.intent == "audio" && it.derivedKind.isEmpty() }
        // Each file is named after its post's title, here for Kuaishou, Douyin and Bilibili.
        assertEquals("替身快手视频.mp4", saved(item, "视频").name)
        assertEquals("替身抖音视频.mp4", saved(submitted("https://v.douyin.com/iRNBho6u"), "视频").name)
        assertEquals("替身视频：城市夜景延时.mp4", saved(submitted("https://b23.tv/aB3xYz9"), "视频").name)
    }

    /** The files of [item] once it is saved, each in [folder]. */
    private fun savedAll(item: OrbItem, count: Int, folder: String): List<File> {
        // Waits until the item is saved with exactly count files, then checks that each is in
        // root/folder.
        waitFor("$count files") { item.status == "已保存" && item.paths.size == count }
        return item.paths.map(::File).onEach { assertEquals(File(root, folder), it.parentFile) }
    }

    @Test
    fun workerTakesEveryMediaOfAPost() {
        // A Douyin picture note saves its two pictures.
        val pictures = savedAll(submitted("https://v.douyin.com/iRNBnote/"), 2, "图片")
        // A live picture's motion comes with its still.
        val weibo = submitted("https://weibo.com/1234567890/NstandinA")
        waitFor("weibo saved") { weibo.status == "已保存" && weibo.paths.size == 3 }
        // Splits the three Weibo files into JPEG stills and the motion video, which must be a
        // single file with video and audio streams.
        val (stills, motion) = weibo.paths.map(::File).partition { it.extension == "jpg" }
        assertEquals(listOf("video", "audio"), TestDownloads.streams(motion.single()))
        // A note seen only when logged in: the login the Orb captured goes with the worker's requests.
        val note = OrbItem(url = "https://www.xiaohongshu.com/explore/65f0standin0001a2b3c4d")
        // saveCapture stores the captured web_session cookie for XHS in the core, so the worker's
        // request for the note carries it.
        runBlocking { saveCapture(null, null, VideoPlatform.XHS, core, note, listOf(JSONObject().put("name", "web_session").put("value", "standin-xhs-1")), emptyMap()) }
        val notes = savedAll(submitted(note.url), 2, "图片")
        // Once the Orb removes that login, the next note goes without it and the site asks for a login.
        command(JSONObject().put("command", "accountRemove").put("platform", "video:XHS"))
        // accountRemove takes the platform key video:XHS, and that key's state turns to 未登录.
        waitFor("logged out") { core.accountStates["video:XHS"] == "未登录" }
        val again = submitted("https://xhslink.com/AbCstandin")
        // Waits for either final status so a refusal does not time out, then requires 需要处理.
        waitFor("note answered") { again.status in listOf("已保存", "需要处理") }
        assertEquals("需要处理", again.status)
        (pictures + stills + notes).forEach { assertEquals(160, ImageIO.read(it).width, it.name) }
        StandIn.admin("video/posts", JSONObject("""{"site":"kuaishou","id":"3xorbpost001","short":"OrbPost1","title":"短链视频",
            "videos":[{"url":"https://v2.kwaicdn.com/upic/orb/video.mp4"}]}"""))
        // A post seeded just before, submitted through its short link, also saves as one file with
        // video and audio.
        assertEquals(listOf("video", "audio"), TestDownloads.streams(saved(submitted("https://v.kuaishou.com/OrbPost1"), "视频")))
    }

    @Test
    fun stopRetryPauseAllResumeAll() {
        val one = githubFile("a1/one.zip", 4000)
        val two = githubFile("a2/two.zip", 4000)
        // Both links go in one submit. The pauseAll written right after must leave both 已停止 or
        // 已暂停.
        command(JSONObject().put("command", "submit").put("text", "$one $two"))
        command(JSONObject().put("command", "pauseAll"))
        waitFor("paused") { core.items.count { it.url in listOf(one, two) && it.status in listOf("已停止", "已暂停") } == 2 }
        command(JSONObject().put("command", "resumeAll"))
        // After resumeAll, each of the two must end saved in 其他文件.
        core.items.filter { it.url in listOf(one, two) }.forEach { saved(it, "其他文件") }
        val three = githubFile("a3/three.zip", 4000)
        lateinit var item: OrbItem
        onMain {
            // Submitting and stopping in one Main block stops the item before it can finish, so
            // its status is 已停止 at once.
            core.submit(three)
            item = core.items.first { it.url == three }
            core.stop(item)
        }
        assertEquals("已停止", item.status)
        command(JSONObject().put("command", "retry").put("itemId", item.id))
        saved(item, "其他文件")
        // An item that is already saved can be stopped and retried, and it ends saved again.
        onMain { core.stop(item) }
        command(JSONObject().put("command", "retry").put("itemId", item.id))
        saved(item, "其他文件")
    }

    @Test
    fun openAndRevealTakeTheSavedFile() {
        val item = submitted(githubFile("e1/show.pdf", 800))
        val file = saved(item, "其他文件")
        // orbOpenTarget gives the saved file for a saved item.
        assertEquals(file, orbOpenTarget(item))
        onMain {
            // Tests run without a desktop to hand the file to: the Orb says so and carries on.
            core.open(item)
            assertEquals("保存的内容暂时无法打开，请检查文件位置", core.message)
            core.revealItem(item)
            assertEquals("暂时无法打开文件位置，请稍后重试", core.message)
        }
        // With the file gone, revealing reports that it may have moved.
        file.delete()
        onMain {
            core.revealItem(item)
            assertEquals("保存的文件可能已移动，请检查保存位置", core.message)
        }
    }

    @Test
    fun favouriteThenRemoveWithAndWithoutFiles() {
        val kept = submitted(githubFile("b1/kept.txt", 100))
        val gone = submitted(githubFile("b2/gone.zip", 100))
        // A .txt goes to 文案 and a .zip to 其他文件.
        saved(kept, "文案")
        val file = saved(gone, "其他文件")
        command(JSONObject().put("command", "favorite").put("itemId", gone.id).put("value", true))
        // Marking an item favourite moves its file into 已收藏, so the old path no longer exists.
        waitFor("favourite") { gone.favorite && File(gone.paths.single()).parentFile == File(root, "已收藏") }
        assertFalse(file.exists())
        val keptFile = File(kept.paths.single())
        // Mode record removes only the entry; mode recordFiles also deletes its files.
        command(JSONObject().put("command", "remove").put("itemId", kept.id).put("mode", "record"))
        command(JSONObject().put("command", "remove").put("itemId", gone.id).put("mode", "recordFiles"))
        waitFor("removed") { kept !in core.items && gone !in core.items }
        // The file of the item removed with mode record is still on disk.
        assertTrue(keptFile.exists())
        // gone.paths still names the file in 已收藏, which must be deleted.
        waitFor("files removed") { !File(gone.paths.single()).exists() }
    }

    @Test
    fun cloudSharePartChosenAndSaved() {
        // nanoTime makes the owner cookie unique on every run.
        val owner = "UID=orb-${System.nanoTime()}; CID=c; SEID=s"
        val files = JSONArray(listOf(JSONObject().put("path", "/资料/片.mp4").put("size", 2000), JSONObject().put("path", "/资料/说明.txt").put("size", 1200)))
        StandIn.admin("pan115/accounts", JSONObject().put("cookie", owner).put("name", "分享者").put("files", files))
        // Saves the owner's cookie into the core's own database so the Orb can open 115 shares
        // with it.
        runBlocking { Pan115AccountRepository(core.db.pan115AccountDao(), Pan115Api()).saveCookie(owner) }
        val link = StandIn.admin("pan115/shares", JSONObject().put("cookie", owner).put("paths", JSONArray(listOf("/资料")))
            .put("receive_code", "k9k9")).getString("link")
        val item = submitted(link)
        // The share stops at 等你选择 and waits for a choice among its top entries.
        waitFor("choice") { item.status == "等你选择" }
        // Opening entry 0, the folder 资料, replaces the parts with its two files.
        command(JSONObject().put("command", "folder").put("itemId", item.id).put("index", 0))
        waitFor("folder opened") { item.status == "等你选择" && item.parts.size == 2 }
        // The names are sorted, so the check does not depend on the order of the parts.
        assertEquals(listOf("片.mp4", "说明.txt"), item.parts.map { it.name }.sorted())
        // Selects 片.mp4 and deselects the other part.
        item.parts.forEachIndexed { index, part ->
            command(JSONObject().put("command", "select").put("itemId", item.id).put("index", index).put("selected", part.name == "片.mp4"))
        }
        command(JSONObject().put("command", "save").put("itemId", item.id))
        // Only the selected video is saved, in 视频.
        assertEquals("片.mp4", saved(item, "视频").name)
    }

    @Test
    @Order(Int.MAX_VALUE)
    fun quittingWithResumeBringsInterruptedItemsBack() {
        val url = githubFile("c1/later.zip", 4000)
        // Submitting and requesting exit in one Main block leaves the item unfinished when the
        // shutdown begins.
        onMain {
            core.submit(url)
            File(control, "exit.request").writeText("")
        }
        val id = core.items.first { it.url == url }.id
        waitFor("closed") { closed }
        // The new core gets no changePreferences call and reads the items kept at shutdown. The
        // check against root relies on the save folder set in start being kept.
        onMain { core = OrbCore(clipboard = OrbClipboard(read = { "" }, sequence = { null })) }
        val item = core.items.first { it.id == id }
        // The interrupted item comes back under the same id and ends saved.
        saved(item, "其他文件")
    }
}
