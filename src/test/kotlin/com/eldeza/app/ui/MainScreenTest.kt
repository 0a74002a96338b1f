/*
 * Drives MainScreen in an ImageComposeScene of 1100 by 760 pixels, finding nodes through merged
 * semantics and running their accessibility actions instead of pointer input. Each test prepares
 * data through AppDatabase, SettingsRepository or the controllers. It then calls action to wait
 * for a node and get its click, long-press or set-text action, and until to keep rendering frames
 * until the expected state appears. The screen's four callbacks write into closeRequested and
 * calls, which the close test reads back. After each test both the scene and the ViewModelStore
 * handed in through LocalViewModelStoreOwner are cleared.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.eldeza.app.StandIn
import com.eldeza.app.data.bridge.BrowserBridge
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.download.TestFileServer
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.ui.clipboard.ClipboardDetection
import com.eldeza.app.ui.clipboard.ClipboardLinkController
import com.eldeza.app.ui.components.BrowserHookController
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The main screen as the window shows it, drawn off-screen, with the callbacks the window gives it. */
class MainScreenTest {
    private val closeRequested = mutableStateOf(false)
    private val calls = mutableListOf<String>()
    private val store = ViewModelStore()
    /**
     * The content is set when the test instance is created, before any test body runs; frames are
     * drawn only when until calls render.
     */
    private val scene = ImageComposeScene(1100, 760).apply {
        setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides object : ViewModelStoreOwner {
                override val viewModelStore = store
            }) {
                // The second callback clears closeRequested and records "handled"; the other two
                // only record "quit" and "tray".
                MainScreen(closeRequested.value, { closeRequested.value = false; calls += "handled" }, { calls += "quit" }, { calls += "tray" })
            }
        }
    }

    @AfterEach
    fun tearDown() {
        scene.close()
        store.clear()
    }

    /**
     * Frame times are nanoseconds since this instance was built, so each render call moves the
     * animation clock forward by the real elapsed time.
     */
    private val start = System.nanoTime()

    /** Renders frames on the clock, so animations (a page leaving) run to their end. */
    private fun until(done: () -> Boolean) = TestDownloads.until {
        // State written outside composition, such as closeRequested set from the test thread,
        // reaches the scene only after apply notifications are sent.
        Snapshot.sendApplyNotifications()
        scene.render(System.nanoTime() - start)
        done()
    }

    /**
     * Merged semantics put a clickable row's child texts onto the row node, so one node can both
     * hold the label and carry the action.
     */
    private fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** What a click (a long press, typing...) on the topmost node showing [text] does, once it is shown. */
    private fun <T : Function<Boolean>> action(text: String, key: SemanticsPropertyKey<AccessibilityAction<T>>, exact: Boolean = false): T {
        var found: T? = null
        until {
            // lastOrNull takes the last matching node, the topmost one when a dialog is drawn over
            // the page. With exact false, "登录" would also match any longer text containing it, so
            // the login test passes exact for its button.
            found = nodes().lastOrNull { texts(it).any { t -> if (exact) t == text else text in t } && it.config.getOrNull(key) != null }?.config?.get(key)?.action
            found != null
        }
        return found!!
    }

    @Test
    fun `添加账号 saves the new account beside the current one, and switching shows its nickname and quota on the card`() {
        // A random token per call keeps the two accounts distinct; the returned cookie is what the
        // login page's text field later receives.
        fun account(nickname: String, total: Long) = StandIn.admin(
            "quark/accounts", JSONObject().put("nickname", nickname).put("total", total).put("token", UUID.randomUUID().toString()),
        ).getString("cookie")
        // 5L shl 30 is 5 × 2^30 bytes, which the card shows as "共 5.00 GB"; the second account has
        // 7L shl 30, shown as 7.00 GB.
        val first = account("甲账号", 5L shl 30)
        val second = account("乙账号", 7L shl 30)
        val dao = AppDatabase.get().quarkAccountDao()
        // Only the first account is saved directly, so it starts as the current one.
        runBlocking { dao.clear(); QuarkAccountRepository(dao, QuarkApi()).saveQuarkAccount(first) }
        // The card is the long-clickable node whose texts include "夸克网盘"; card() returns an empty
        // list until that node appears.
        fun card() = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnLongClick) != null && "夸克网盘" in texts(it) }?.let(::texts).orEmpty()
        action("账号与网盘", SemanticsActions.OnClick)()
        action("夸克网盘", SemanticsActions.OnLongClick)()
        action("添加账号", SemanticsActions.OnClick)()
        // The login page, with the cookie pasted (no embedded browser here).
        action("name1=value1", SemanticsActions.SetText)(AnnotatedString(second))
        action("保存登录", SemanticsActions.OnClick)()
        // The names are sorted, so the check holds whatever order getAccounts returns.
        until { runBlocking { dao.getAccounts() }.map { it.nickname }.sorted() == listOf("乙账号", "甲账号") }
        // The current account stays (resolveAccountSlot: the new slot is never primary).
        until { card().containsAll(listOf("甲账号", "共 5.00 GB")) }
        action("夸克网盘", SemanticsActions.OnLongClick)()
        action("设为主账号", SemanticsActions.OnClick)()
        // After 设为主账号 the card shows the second account's nickname and its 7 GB quota.
        until { card().containsAll(listOf("乙账号", "共 7.00 GB")) }
    }

    @Test
    fun `取消 on the Xunlei verify dialog returns to the login page, which stays`() {
        // Starts with no saved account in this table before opening 迅雷网盘.
        runBlocking { AppDatabase.get().xunleiAccountDao().clear() }
        action("账号与网盘", SemanticsActions.OnClick)()
        action("迅雷网盘", SemanticsActions.OnClick)()
        // This stand-in user must pass the web check on a new device.
        action("手机号 / 邮箱 / 账号", SemanticsActions.SetText)(AnnotatedString("second@xunlei"))
        action("密码", SemanticsActions.SetText)(AnnotatedString("pass-5678"))
        action("登录", SemanticsActions.OnClick, exact = true)()
        action("取消", SemanticsActions.OnClick)()
        fun shown(text: String) = nodes().any { text in texts(it) }
        until { shown("登录迅雷网盘") && !shown("验证登录") }
        // One frame without the dialog is not enough. Twenty more frames, 20 ms apart, give a late
        // navigation away from the login page time to happen, and the assertion below would then
        // catch it.
        repeat(20) { until { true }; Thread.sleep(20) }
        assertTrue(shown("登录迅雷网盘") && !shown("验证登录"))
    }

    @Test
    fun `a download the browser extension hands over is enqueued once accepted`() {
        // Waits until the screen has set onAccept, which the test calls directly further down.
        until { BrowserHookController.onAccept != null }
        val dir = TestDownloads.reset()
        TestFileServer().use { server ->
            server.files["setup.exe"] = TestDownloads.bytes(200_000)
            val req = BrowserBridge.submit(server.url("setup.exe"), "setup.exe", 200_000, "", "", "", "", "", "")
            // What the hook dialog's "下载" does.
            BrowserHookController.onAccept!!(req, dir, 2)
            // The request is also accepted on the bridge, after which it must no longer be in
            // pending, as the last assertion checks.
            BrowserBridge.accept(req, dir, 2)
            var task: DownloadTaskEntity? = null
            until {
                task = runBlocking { AppDatabase.get().downloadTaskDao().observeAll().first() }.firstOrNull { it.url == req.url }
                // Waits until the task for this URL reports status 3; only then are the saved
                // file's bytes compared with the served ones.
                task?.status == 3
            }
            assertArrayEquals(server.files["setup.exe"], File(task!!.savePath).readBytes())
            assertTrue(BrowserBridge.pending.value.none { it.id == req.id })
        }
    }

    @Test
    fun `closing the window follows the close setting`() {
        val settings = SettingsRepository()
        // Each round clears calls, raises the request and waits until the screen's handled
        // callback has reset it, then returns the callbacks seen, in order.
        fun close(behaviour: String): List<String> {
            settings.setCloseBehavior(behaviour)
            calls.clear()
            closeRequested.value = true
            until { !closeRequested.value }
            until { true } // the screen sees the request handled before the next one
            return calls.toList()
        }
        until { BrowserHookController.onAccept != null }
        // Example: with "tray" the screen calls the tray callback before the handled one, giving
        // ["tray", "handled"].
        assertEquals(listOf("tray", "handled"), close("tray"))
        assertEquals(listOf("quit", "handled"), close("exit"))
        // "ask" shows the dialog and leaves the window as it is.
        assertEquals(listOf("handled"), close("ask"))
        // Leaves the setting at "ask" after the test.
        settings.setCloseBehavior("ask")
    }

    @Test
    fun `a copied share link opened from the popup is resolved`() {
        until { BrowserHookController.onAccept != null }
        val text = "链接: https://pan.baidu.com/s/1standinbd 提取码: abcd"
        // parse returns a nullable result; this text carries a link and 提取码 abcd, so the !! holds.
        val parsed = ShareLinkParser.parse(text)!!
        ClipboardLinkController.show(ClipboardDetection(text, parsed))
        // The popup's "解析".
        ClipboardLinkController.open()
        val history = AppDatabase.get().linkHistoryDao()
        runBlocking { history.clear() }
        // Passes only once a history row has a url containing 1standinbd and a pwd of abcd.
        until { runBlocking { history.observeAll().first() }.any { "1standinbd" in it.url && it.pwd == "abcd" } }
    }
}
