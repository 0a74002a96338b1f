/*
 * Runs three jobs in a child JVM through ChildJvm.run: a share-link download, a source login and a
 * share-page link lookup. Before every test a python3 native_browser.py process is started with
 * the same environment and runs beside the child. The test and NativeBrowserJobs talk only through
 * the child's output. main prints lines prefixed "result ", job keeps those lines in order with
 * the prefix removed, and a non-zero exit code fails the test with the whole output as the
 * message. The data directory and the env map are shared by the browser process and every child
 * JVM.
 */
package com.eldeza.app.orb

import com.eldeza.app.ChildJvm
import com.eldeza.app.StandIn
import com.talnoro.core.LanzouBrowserLink
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The jobs that go through the native browser program: each runs in a fresh JVM started with
 * SHIQU_NATIVE_BROWSER=1 (read from the environment), beside the stand-in browser program.
 */
class OrbNativeBrowserTest {
    /**
     * A new temporary directory for each test instance; JUnit 5 creates one instance per test
     * method by default, so each test gets its own data directory.
     */
    private val data = Files.createTempDirectory("orb-native").toFile()
    private val env = mapOf("YUNX_DESKTOP_DATA_DIR" to data.path, "SHIQU_NATIVE_BROWSER" to "1", "SHIQU_NATIVE_SESSION" to "test")
    private lateinit var browser: Process

    @BeforeEach
    fun startBrowser() {
        browser = ProcessBuilder("python3", File(System.getenv("SHIQU_PROGRAM"), "native_browser.py").path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply { environment().putAll(env + ("YUNX_STANDIN" to StandIn.base)) }.start()
        // Blocks until the browser program prints its first line; if that line does not begin with
        // "ready", check throws and the test fails before any job runs.
        check(browser.inputStream.bufferedReader().readLine().startsWith("ready"))
    }

    @AfterEach
    fun stopBrowser() {
        // Stops the browser after each test, so the next test's @BeforeEach starts a fresh
        // process.
        browser.destroy()
    }

    private fun job(vararg args: String): List<String> {
        val (code, output) = ChildJvm.run(NativeBrowserJobs::class.java.name, *args, timeoutSeconds = 120, env = env)
        assertEquals(0, code, output)
        // Example: output lines "result /x/a.xlsx" and "result 20000" give ["/x/a.xlsx", "20000"],
        // which the tests destructure by position; all other output lines are dropped.
        return output.lines().filter { it.startsWith("result ") }.map { it.removePrefix("result ") }
    }

    @Test
    fun baiduShareLinkDownloadedThroughTheOfficialPage() {
        val link = StandIn.admin("baidu/shares", JSONObject().put("cookie", "BDUSS=standin-baidu-1")
            .put("paths", JSONArray(listOf("/文档/资料/表格.xlsx"))).put("pwd", "k3k3")).getString("link")
        val content = File(data, "content")
        // The pwd query parameter repeats the code set on the share, and the third argument
        // becomes the save directory in the child.
        val (path, size) = job("baidu", "$link?pwd=k3k3", content.path)
        assertEquals(File(content, "其他文件/表格.xlsx").path, path)
        // The second result is File.length as printed by the child, so this checks the saved
        // file's byte count.
        assertEquals("20000", size)
    }

    @Test
    fun sourceLoginSavesTheBrowsersCookies() {
        val (cookie) = job("login")
        assertTrue(cookie.startsWith("UID=") && "SEID=" in cookie, cookie)
    }

    @Test
    fun lanzouDownloadLinkReadFromTheSharePage() {
        val owner = StandIn.admin("lanzou/accounts", JSONObject()).getString("owner")
        val nodes = StandIn.admin("lanzou/tree", JSONObject().put("owner", owner)).getJSONArray("nodes")
        // first throws NoSuchElementException if no node in the tree is named readme.md.
        val file = (0 until nodes.length()).map(nodes::getJSONObject).first { it.getString("name") == "readme.md" }
        val (link) = job("lanzou", "https://wwi.lanzoux.com/${file.getString("code")}")
        assertTrue(link.startsWith("https://developer.lanrar.com/file/?"), link)
    }
}

/** The program side of [OrbNativeBrowserTest], run in the child JVM; prints `result <value>` lines. */
object NativeBrowserJobs {
    private fun waitFor(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // Each poll runs the predicate on Dispatchers.Main, the dispatcher the OrbCore calls below
        // are made on, then sleeps 100 ms; once 60 seconds have passed, check throws
        // IllegalStateException("timed out").
        while (!runBlocking(Dispatchers.Main) { test() }) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        when (args[0]) {
            "lanzou" -> println("result " + runBlocking { LanzouBrowserLink.resolve(args[1]) })
            "baidu" -> {
                lateinit var core: OrbCore
                runBlocking(Dispatchers.Main) {
                    core = OrbCore(clipboard = OrbClipboard(read = { "" }, sequence = { null }))
                    core.changePreferences(JSONObject().put("saveDirectory", args[2]))
                    core.submit(args[1])
                }
                val item = core.items.single()
                // Waits for either final status; only "已保存" goes on, and "需要处理" fails with the
                // item's detail as the message.
                waitFor { item.status == "已保存" || item.status == "需要处理" }
                check(item.status == "已保存") { item.detail }
                println("result " + item.paths.single())
                println("result " + File(item.paths.single()).length())
            }
            "login" -> {
                lateinit var core: OrbCore
                runBlocking(Dispatchers.Main) {
                    core = OrbCore(clipboard = OrbClipboard(read = { "" }, sequence = { null }))
                    core.accountAction("accountLogin", "share:PAN115")
                }
                // Polls the pan115 account table until a row exists, and the next line prints that
                // row's cookie.
                waitFor { runBlocking(Dispatchers.IO) { core.db.pan115AccountDao().getAccount() } != null }
                println("result " + runBlocking(Dispatchers.IO) { core.db.pan115AccountDao().getAccount()!!.cookie })
            }
        }
        // System.exit ends the JVM even while threads or coroutines started by OrbCore are still
        // running, and gives the exit code 0 that job asserts.
        System.exit(0)
    }
}
