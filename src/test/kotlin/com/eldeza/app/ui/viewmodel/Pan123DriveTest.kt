package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID

/** The 123pan jobs through its account/cloud view models and resolve repository, against the stand-in. */
class Pan123DriveTest {
    private val db = AppDatabase.get()
    private val api = Pan123Api()
    private val repo = Pan123AccountRepository(db.pan123AccountDao(), api)
    private val accounts = Pan123AccountViewModel(repo)
    /**
     * The token lambda is read at call time, which is why this same view model lists the second
     * account's files once that account becomes primary, and fails with the login message once no
     * account is left.
     */
    private val cloud = Pan123CloudViewModel(api, { repo.getAccessToken() }, TestDownloads.manager)

    private fun newAccount(nickname: String, tree: JSONObject = JSONObject()): String = "tok-${UUID.randomUUID()}".also {
        StandIn.admin("pan123/accounts", JSONObject().put("token", it).put("nickname", nickname).put("passport", "13800000000").put("tree", tree))
    }

    /**
     * Sizes are in bytes: 报告.pdf 3000, a.jpg 1500 and b.bin 2048 sum to 6548, the used quota the
     * download test expects. 空 is an empty folder.
     */
    private val tree = JSONObject("""{"文档": {"报告.pdf": 3000, "图片": {"a.jpg": 1500}}, "b.bin": 2048, "空": {}}""")

    /**
     * Emptying the account table keeps an account saved by an earlier test from being primary
     * here.
     */
    @BeforeEach
    fun clear() = runBlocking { db.pan123AccountDao().clear() }

    @Test
    fun `log in with the browser token, add a second account, switch primary, log out`() = runBlocking {
        assertFalse(accounts.saveBrowserToken("Bearer not-a-token"))
        assertTrue(accounts.saveBrowserToken("Bearer " + newAccount("小明")))
        assertEquals("小明", repo.getAccount()?.nickname)
        accounts.beginAddAccount()
        // Added through beginAddAccount, the second account is stored but the first stays primary,
        // as the next assertion checks.
        assertTrue(accounts.saveBrowserToken(newAccount("小红", JSONObject().put("红.txt", 10))))
        assertEquals("小明", repo.getAccount()?.nickname)
        val second = db.pan123AccountDao().getAccounts().single { !it.isPrimary }
        val multi = MultiAccountViewModel(AccountDirectory(db))
        // Switching primary through the shared account directory is seen by the 123pan view
        // model's flow, and the cloud view model then lists the second account's single file.
        multi.setPrimary("pan123", second.id)
        withTimeout(10_000) { accounts.pan123Account.first { it?.nickname == "小红" } }
        assertEquals(listOf("红.txt"), cloud.after({ loadRoot() }).map { it.fname })
        // Logging out the primary falls back to the remaining account. Logging out that one leaves
        // no account, and loading the root then fails with the login message.
        accounts.logout()
        withTimeout(10_000) { accounts.pan123Account.first { it?.nickname == "小明" } }
        accounts.logout()
        withTimeout(10_000) { accounts.pan123Account.first { it == null } }
        assertEquals("请先登录123云盘", cloud.failure { loadRoot() })
    }

    @Test
    fun `browse, open a folder, crumb back, create, rename, move, share, delete`() = runBlocking {
        val token = newAccount("小明", tree)
        assertTrue(accounts.saveBrowserToken(token))
        // The expected root order puts the folders 文档 and 空 before the file b.bin.
        assertEquals(listOf("文档", "空", "b.bin"), cloud.after({ loadRoot() }).map { it.fname })
        // docs holds 报告.pdf and 图片, and pathNames then records one crumb.
        val docs = cloud.after({ openFolder(uiState.files()!!.named("文档")) }) { it.size == 2 }
        assertEquals(listOf("文档"), (cloud.uiState as Pan123CloudUiState.Loaded).pathNames)
        cloud.after({ openFolder(docs.named("图片")) }) { it.map { f -> f.fname } == listOf("a.jpg") }
        // Level 0 returns to the root, whose three entries grow to four after a folder is created.
        var root = cloud.after({ navigateToLevel(0) }) { it.size == 3 }
        root = cloud.after({ createFolder("新建") }) { it.size == 4 }
        root = cloud.after({ rename(root.named("新建"), "收纳") }) { files -> files.any { it.fname == "收纳" } }
        cloud.toggleSelect(root.named("b.bin"))
        // The move picker browses apart from the main listing. Entering 文档 shows its 2 entries,
        // moving back shows the root's 4, and the renamed folder 收纳 is empty, so the selection is
        // moved into it.
        cloud.openMoveRoot()
        TestDownloads.until { cloud.moveUiState.files() != null }
        val moveLabel = follow { cloud.moveDirName }
        cloud.openMoveFolder(cloud.moveUiState.files()!!.named("文档"))
        TestDownloads.until { moveLabel() == "文档" && cloud.moveUiState.files()?.size == 2 }
        cloud.moveBack()
        TestDownloads.until { moveLabel() == "根目录" && cloud.moveUiState.files()?.size == 4 }
        cloud.openMoveFolder(cloud.moveUiState.files()!!.named("收纳"))
        TestDownloads.until { cloud.moveUiState.files() == emptyList<Any>() && moveLabel() == "收纳" }
        root = cloud.after({ moveSelectedHere() }) { files -> files.none { it.fname == "b.bin" } }
        // Reading the new folder straight from the API confirms that b.bin landed there, not only
        // that the listing dropped it.
        assertEquals(listOf("b.bin"), api.getFileList(root.named("收纳").fid, token).map { it.fname })
        // A folder can't be moved into itself.
        cloud.toggleSelect(root.named("收纳"))
        // With the picker still inside 收纳, moving 收纳 itself is refused and multi-select stays on.
        cloud.moveSelectedHere()
        assertTrue(cloud.multiSelectMode)
        cloud.exitMultiSelect()
        cloud.toggleSelect(root.named("空"))
        val link = cloud.shareSelected("ab12")!!
        assertTrue(link.matches(Regex("https://www.123pan.com/s/\\w+-\\w+ 提取码:ab12")), link)
        // After the move the root holds 文档, 空 and 收纳. Deleting the shared 空 leaves 2.
        assertEquals(2, cloud.after({ deleteSelected() }) { files -> files.none { it.fname == "空" } }.size)
    }

    @Test
    fun `download one file and a selection with a folder inside, quota on the drive card`() = runBlocking {
        assertTrue(accounts.saveBrowserToken(newAccount("小明", tree)))
        // The single download goes to the configured download folder. The selection below is given
        // its own fresh directory.
        TestDownloads.settings.setDownloadDirUri(TestDownloads.reset())
        val root = cloud.after({ loadRoot() })
        cloud.downloadFile(root.named("b.bin"))
        awaitFile(TestDownloads.settings.getDownloadDir(), "b.bin", 2048)
        val dir = TestDownloads.reset()
        cloud.toggleSelect(root.named("文档"))
        cloud.toggleSelect(root.named("b.bin"))
        // The selected folder is downloaded with its subfolders recreated under dir, next to the
        // selected file.
        cloud.downloadSelected(dir)
        awaitFile("$dir/文档", "报告.pdf", 3000)
        awaitFile("$dir/文档/图片", "a.jpg", 1500)
        awaitFile(dir, "b.bin", 2048)
        // The quota loader takes the token lazily and yields null when no one is logged in. Used
        // bytes are 3000 + 1500 + 2048 = 6548.
        val quota = DriveQuotaViewModel(mapOf("pan123" to { repo.getAccessToken()?.let { api.getQuota(it) } }))
        quota.loadAll()
        withTimeout(10_000) { quota.pan123Quota.first { it != null } }
        assertEquals(6548L, quota.pan123Quota.value?.usedBytes)
    }

    @Test
    fun `resolve a share - list, open a folder, download as guest and logged in, save, wrong password, expired login`() = runBlocking {
        val ownerToken = newAccount("分享者", tree)
        // A second cloud view model bound to the owner's token creates the shares without touching
        // the logged-in account.
        val owner = Pan123CloudViewModel(api, { ownerToken }, TestDownloads.manager)
        val shared = owner.after({ loadRoot() })
        owner.toggleSelect(shared.named("文档"))
        // The share text carries the link and, after a space, the code. The second share has no
        // code.
        val withPwd = owner.shareSelected("pw12")!!
        owner.exitMultiSelect()
        owner.toggleSelect(shared.named("b.bin"))
        val open = owner.shareSelected("")!!
        val resolve = Pan123ResolveRepository(api) { repo.getAccessToken() }
        // The link part alone with a wrong code fails. The full share text with a null code
        // succeeds below, so the code is taken from the text.
        assertEquals("提取码错误", resolve.createSession(withPwd.substringBefore(' '), "xxxx", "").exceptionOrNull()?.message)
        // Not logged in: the open share downloads as a guest, the one with a password needs a login.
        val guest = resolve.createSession(open, null, "").getOrThrow()
        val bin = resolve.listFiles(guest, "0", "").getOrThrow().single()
        val guestLink = resolve.getDownloadLink(guest, bin, "").getOrThrow()
        assertTrue(guestLink.downloadUrl.startsWith("https://dl.cjjd19.com/"), guestLink.downloadUrl)
        val session = resolve.createSession(withPwd, null, "").getOrThrow()
        val docs = resolve.listFiles(session, "0", "").getOrThrow().single()
        val inside = resolve.listFiles(session, docs.fid, "").getOrThrow()
        assertEquals(listOf("图片", "报告.pdf"), inside.map { it.fname })
        assertEquals("此文件需要登录123云盘后下载", resolve.getDownloadLink(session, inside.named("报告.pdf"), "").exceptionOrNull()?.message)
        assertEquals("请先登录123云盘", resolve.saveToDrive(session, listOf(docs), "").exceptionOrNull()?.message)
        // Logged in: download and save to the own drive.
        val token = newAccount("小明")
        // After logging in, the same session yields a link that the download manager fetches at
        // full size. Saving copies 文档 into the new account's empty root, which then has one entry
        // with both children.
        assertTrue(accounts.saveBrowserToken(token))
        val link = resolve.getDownloadLink(session, inside.named("报告.pdf"), "").getOrThrow()
        val dir = TestDownloads.reset()
        TestDownloads.manager.enqueue(link.downloadUrl, link.fileName, size = link.size, saveDir = dir)
        awaitFile(dir, "报告.pdf", 3000)
        resolve.saveToDrive(session, listOf(docs), "").getOrThrow()
        val mine = cloud.after({ loadRoot() }) { it.size == 1 }
        assertEquals(2, cloud.after({ openFolder(mine.named("文档")) }) { it.size == 2 }.size)
        StandIn.admin("pan123/expire", JSONObject().put("token", token))
        assertEquals(Pan123Api.EXPIRED, cloud.failure { refresh() })
    }

    @Test
    fun `a folder longer than one page is listed whole`() = runBlocking {
        // Builds 205 entries named f000.bin to f204.bin, with sizes 1 to 205. The listing must
        // return all of them in name order, not just a first page.
        val big = JSONObject().apply { repeat(205) { put("f%03d.bin".format(it), it + 1) } }
        assertTrue(accounts.saveBrowserToken(newAccount("小明", JSONObject().put("大", big))))
        val dir = cloud.after({ loadRoot() }).single()
        assertEquals((0 until 205).map { "f%03d.bin".format(it) }, cloud.after({ openFolder(dir) }).map { it.fname })
    }
}
