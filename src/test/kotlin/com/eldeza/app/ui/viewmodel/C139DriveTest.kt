/*
 * Runs the 139 drive through C139AccountViewModel, C139CloudViewModel and C139ResolveRepository.
 * Each account is created with StandIn.admin("c139/accounts") from a JSON tree in which objects
 * are folders and numbers are file sizes, and the returned cookie is saved through the account
 * view model. The cloud view model asks the repository for the authorization on every request, so
 * saving, switching the primary or logging out changes what it lists. The account table is emptied
 * before each test so every test starts logged out.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.C139ResolveRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The 139 drive jobs through its account/cloud view models and resolve repository, against the stand-in. */
class C139DriveTest {
    private val db = AppDatabase.get()
    private val api = C139Api()
    /**
     * The repository and both view models are built once per test instance and share the one
     * account DAO.
     */
    private val repo = C139AccountRepository(db.c139AccountDao())
    private val accounts = C139AccountViewModel(repo)
    /**
     * The lambda is evaluated per request rather than captured once, so the listing follows
     * whichever account is primary at the time.
     */
    private val cloud = C139CloudViewModel(api, { repo.getAuthorization() }, TestDownloads.manager)

    /** A new account on the stand-in; hands back its web cookie. */
    private fun newAccount(phone: String, tree: JSONObject = JSONObject(), nickname: String = ""): String =
        StandIn.admin("c139/accounts", JSONObject().put("phone", phone).put("tree", tree).put("nickname", nickname)).getString("cookie")

    /**
     * 文档 holds 报告.pdf (3000) and 图片/a.jpg (1500); b.bin is 2048 bytes, and 空 is an empty folder.
     */
    private val tree = JSONObject("""{"文档": {"报告.pdf": 3000, "图片": {"a.jpg": 1500}}, "b.bin": 2048, "空": {}}""")

    @BeforeEach
    fun clear() = runBlocking { db.c139AccountDao().clear() }

    @Test
    fun `log in with the cookie, add a second account, switch primary, log out`() = runBlocking {
        // A bare token that matches no account is rejected.
        assertFalse(accounts.saveC139Account("ORCHES-C-TOKEN=x"))
        assertTrue(accounts.saveC139Account(newAccount("13800000001", nickname = "小移")))
        assertEquals("小移", repo.getAccount()?.nickname)
        accounts.beginAddAccount()
        assertTrue(accounts.saveC139Account(newAccount("13800000002", JSONObject().put("红.txt", 10))))
        // After two saves exactly one row is not primary, so single() finds the second account.
        val second = db.c139AccountDao().getAccounts().single { !it.isPrimary }
        MultiAccountViewModel(AccountDirectory(db)).setPrimary("c139", second.id)
        withTimeout(10_000) { accounts.c139Account.first { it?.nickname == "13800000002" } }
        // The cloud now lists the second account's only file, which confirms that the
        // authorization lambda follows the new primary.
        assertEquals(listOf("红.txt"), cloud.after({ loadRoot() }).map { it.fname })
        // The first logout removes the primary, and 小移 takes its place; the second logout leaves
        // no account, so loading fails with the login prompt.
        accounts.logout()
        withTimeout(10_000) { accounts.c139Account.first { it?.nickname == "小移" } }
        accounts.logout()
        withTimeout(10_000) { accounts.c139Account.first { it == null } }
        assertEquals("请先登录139云盘", cloud.failure { loadRoot() })
    }

    @Test
    fun `browse, open a folder, crumb back, create, rename, move, share, delete`() = runBlocking {
        assertTrue(accounts.saveC139Account(newAccount("13800000003", tree)))
        // The expected order puts both folders before b.bin.
        assertEquals(listOf("文档", "空", "b.bin"), cloud.after({ loadRoot() }).map { it.fname })
        val docs = cloud.after({ cloud.navigateInto(uiState.files()!!.named("文档")) }) { it.size == 2 }
        assertEquals(listOf("文档"), (cloud.uiState as C139CloudUiState.Loaded).pathNames)
        cloud.after({ cloud.navigateInto(docs.named("图片")) }) { it.map { f -> f.fname } == listOf("a.jpg") }
        // Level 0 of the breadcrumb is the root, which has 3 entries again.
        var root = cloud.after({ navigateToLevel(0) }) { it.size == 3 }
        // Each edit reassigns root from the refreshed listing, so later lookups by name use
        // up-to-date entries.
        root = cloud.after({ createFolder("新建") }) { it.size == 4 }
        root = cloud.after({ rename(root.named("新建"), "收纳") }) { files -> files.any { it.fname == "收纳" } }
        root = cloud.after({ rename(root.named("b.bin"), "c.bin") }) { files -> files.any { it.fname == "c.bin" } }
        cloud.toggleSelect(root.named("c.bin"))
        cloud.openMoveRoot()
        TestDownloads.until { cloud.moveUiState.files() != null }
        // The move picker has its own state; opening 收纳 in it gives an empty listing, and the move
        // waits for that before moving the selection there.
        cloud.openMoveFolder(cloud.moveUiState.files()!!.named("收纳"))
        TestDownloads.until { cloud.moveUiState.files() == emptyList<Any>() }
        root = cloud.after({ moveSelectedHere() }) { files -> files.none { it.fname == "c.bin" } }
        // Checked through the API with 收纳's fid, so the file is shown to be on the drive, not only
        // gone from the view.
        assertEquals(listOf("c.bin"), api.getFileList(root.named("收纳").fid, repo.getAuthorization()!!).map { it.fname })
        cloud.toggleSelect(root.named("空"))
        // The custom code ab12 appears after "提取码:" in the returned link.
        val link = cloud.shareSelected("ab12")!!
        assertTrue(link.matches(Regex("https://caiyun.139.com/w/i/\\w+ 提取码:ab12")), link)
        // After deleting 空, the root keeps 文档 and 收纳, which is 2 entries.
        assertEquals(2, cloud.after({ deleteSelected() }) { files -> files.none { it.fname == "空" } }.size)
    }

    @Test
    fun `download one file and a selection with a folder inside, quota on the drive card`() = runBlocking {
        assertTrue(accounts.saveC139Account(newAccount("13800000004", tree)))
        // downloadFile takes no folder, so it saves into the folder set here in the settings.
        TestDownloads.settings.setDownloadDirUri(TestDownloads.reset())
        val root = cloud.after({ loadRoot() })
        cloud.downloadFile(root.named("b.bin"))
        awaitFile(TestDownloads.settings.getDownloadDir(), "b.bin", 2048)
        val dir = TestDownloads.reset()
        cloud.toggleSelect(root.named("文档"))
        cloud.toggleSelect(root.named("b.bin"))
        // The selected folder is expanded recursively, and its files land under dir/文档 in the same
        // layout as on the drive.
        cloud.downloadSelected(dir)
        awaitFile("$dir/文档", "报告.pdf", 3000)
        awaitFile("$dir/文档/图片", "a.jpg", 1500)
        awaitFile(dir, "b.bin", 2048)
        val quota = DriveQuotaViewModel(mapOf("c139" to { repo.getAuthorization()?.let { api.getQuota(it) } }))
        quota.loadAll()
        withTimeout(10_000) { quota.c139Quota.first { it != null } }
        // Used bytes are 3000 + 1500 + 2048 = 6548.
        assertEquals(6548L, quota.c139Quota.value?.usedBytes)
    }

    @Test
    fun `resolve a share - list, open a folder, download, save, wrong password, expired login`() = runBlocking {
        val ownerCookie = newAccount("13800000005", tree)
        // The owner's view model gets its authorization straight from the cookie, with no saved
        // account.
        val owner = C139CloudViewModel(api, { C139AccountRepository.authorizationOf(ownerCookie) }, TestDownloads.manager)
        owner.toggleSelect(owner.after({ loadRoot() }).named("文档"))
        val link = owner.shareSelected("pw12")!!
        val resolve = C139ResolveRepository(api)
        // substringBefore(' ') drops the " 提取码:pw12" part, and the wrong code xxxx is supplied
        // instead.
        assertEquals("提取码错误", resolve.createSession(link.substringBefore(' '), "xxxx", "").exceptionOrNull()?.message)
        // With no code argument, the full link text supplies it; listing and downloading work with
        // an empty authorization.
        val session = resolve.createSession(link, null, "").getOrThrow()
        val docs = resolve.listFiles(session, "root", "").getOrThrow().single()
        val inside = resolve.listFiles(session, docs.fid, "").getOrThrow()
        assertEquals(listOf("图片", "报告.pdf"), inside.map { it.fname })
        val file = resolve.getDownloadLink(session, inside.named("报告.pdf"), "").getOrThrow()
        val dir = TestDownloads.reset()
        // Unlike Baidu, the download needs no headers.
        TestDownloads.manager.enqueue(file.downloadUrl, file.fileName, size = file.size, saveDir = dir)
        awaitFile(dir, "报告.pdf", 3000)
        // Saving needs a login, so an empty authorization fails.
        assertEquals("请先登录139云盘", resolve.saveToDrive(session, listOf(docs), "").exceptionOrNull()?.message)
        assertTrue(accounts.saveC139Account(newAccount("13800000006")))
        val auth = repo.getAuthorization()!!
        // The new account starts empty, so afterwards its root holds only 文档, with both entries
        // inside.
        resolve.saveToDrive(session, listOf(docs), auth).getOrThrow()
        val mine = cloud.after({ loadRoot() }) { it.size == 1 }
        assertEquals(2, cloud.after({ cloud.navigateInto(mine.named("文档")) }) { it.size == 2 }.size)
        // Expiring the authorization makes the next refresh fail with C139Api.EXPIRED.
        StandIn.admin("c139/expire", JSONObject().put("authorization", auth))
        assertEquals(C139Api.EXPIRED, cloud.failure { refresh() })
    }

    @Test
    fun `a folder longer than one page is listed whole`() = runBlocking {
        // Files f000..f204 with sizes 1..205; the zero padding keeps string order equal to number
        // order.
        val big = JSONObject().apply { repeat(205) { put("f%03d.bin".format(it), it + 1) } }
        assertTrue(accounts.saveC139Account(newAccount("13800000007", JSONObject().put("大", big))))
        val dir = cloud.after({ loadRoot() }).single()
        // All 205 names must come back in order.
        assertEquals((0 until 205).map { "f%03d.bin".format(it) }, cloud.after({ cloud.navigateInto(dir) }).map { it.fname })
    }
}
