/*
 * Runs the Baidu drive flow end to end: cookie login and account switching through
 * BaiduAccountViewModel and BaiduAccountRepository, browsing and editing through
 * BaiduCloudViewModel, downloads through TestDownloads.manager, and share resolution through
 * BaiduResolveRepository. Each test first registers its own accounts and files with StandIn.admin
 * and gets back a cookie that every later API call carries. View model work finishes
 * asynchronously, so assertions poll with TestDownloads.until instead of checking right after a
 * call. The account table in the shared AppDatabase is cleared only by the login test, which is
 * the only one that counts rows.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.mutableStateOf
import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.BaiduResolveRepository
import com.eldeza.app.ui.screens.maybeShowBaiduLimit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.UUID

class BaiduDriveTest {
    /**
     * Shared database instance; the login test clears its Baidu account table before counting
     * rows.
     */
    private val db = AppDatabase.get()
    /**
     * One client serves every test; the paging test builds its own client so that changing
     * pageSize does not affect the others.
     */
    private val api = BaiduApi()

    /** A fresh stand-in account holding [files] (path to size; a path ending in "/" is a folder). */
    private fun account(name: String, vararg files: Pair<String, Int>): String {
        // A random UUID keeps each account's cookie distinct from any other account made in this
        // run.
        val cookie = "BDUSS=t-${UUID.randomUUID()}"
        // Each pair becomes a {"path", "size"} object, so "/视频/" to 0 yields an empty folder, and
        // "/文档/说明.txt" to 300 also creates its parent folder 文档.
        val list = JSONArray(files.map { JSONObject().put("path", it.first).put("size", it.second) })
        StandIn.admin("baidu/accounts", JSONObject().put("cookie", cookie).put("name", name).put("files", list))
        return cookie
    }

    /**
     * Polls until the state is Loaded, its breadcrumb matches [names] when given, and no operation
     * is running, then returns that snapshot; emptyList() waits for the root and listOf("文档")
     * waits for that folder.
     */
    private fun BaiduCloudViewModel.loaded(names: List<String>? = null): BaiduCloudUiState.Loaded {
        var s: BaiduCloudUiState.Loaded? = null
        // The lambda assigns s on each poll, so the value returned is the snapshot from the poll
        // that passed.
        TestDownloads.until { s = (uiState as? BaiduCloudUiState.Loaded)?.takeIf { names == null || it.pathNames == names }; s != null && !isOperating() }
        return s!!
    }

    /**
     * Throws NoSuchElementException when no entry in the current listing has that name.
     */
    private fun BaiduCloudViewModel.file(name: String) = loaded().files.first { it.fname == name }

    @Test
    fun `log in by cookie, add a second account, switch primary, quota, log out`() = runBlocking {
        // Cleared first so the final assertion that exactly one account remains counts only this
        // test's rows.
        db.baiduAccountDao().clear()
        val a = account("甲", "/a.bin" to 1000)
        val b = account("乙")
        val repo = BaiduAccountRepository(db.baiduAccountDao(), api)
        val vm = BaiduAccountViewModel(repo)
        // An unknown cookie makes the save return false and stores nothing.
        assertFalse(vm.saveBaiduAccount("BDUSS=expired"))
        assertTrue(vm.saveBaiduAccount(a))
        assertEquals("甲", repo.getAccount()?.nickname)
        // Entering add mode first makes b an extra account, so the active cookie stays a, as the
        // next assertion checks.
        vm.beginAddAccount()
        assertTrue(vm.saveBaiduAccount(b))
        assertEquals(a, repo.getActiveCookie())
        val second = db.baiduAccountDao().getAccounts().first { it.nickname == "乙" }
        // Making the second row primary switches the active cookie to b.
        AccountDirectory(db).setPrimary("baidu", second.id)
        assertEquals(b, repo.getActiveCookie())
        // The provider reads the active cookie only when loadAll runs, so resetting the primary to
        // the "baidu" id on the next line makes the quota come from a, whose one file gives 1000
        // used bytes.
        val quota = DriveQuotaViewModel(mapOf("baidu" to { repo.getActiveCookie()?.let { api.getQuota(it) } }))
        AccountDirectory(db).setPrimary("baidu", "baidu")
        quota.loadAll()
        TestDownloads.until { quota.baiduQuota.value != null }
        assertEquals(1000, quota.baiduQuota.value!!.usedBytes)
        vm.logout()
        // until takes a plain lambda, so the suspend getAccount call is wrapped in runBlocking;
        // logging out a leaves 乙 as the only account.
        TestDownloads.until { runBlocking { repo.getAccount()?.nickname } == "乙" }
        assertEquals(1, db.baiduAccountDao().getAccounts().size)
    }

    @Test
    fun `browse, create folder, rename, move, delete and share change the drive`() = runBlocking {
        val cookie = account("丙", "/文档/说明.txt" to 300, "/视频/" to 0)
        val vm = BaiduCloudViewModel(api, { cookie }, TestDownloads.manager)
        vm.refresh()
        // Opening 文档 and then waiting on the breadcrumb listOf("文档") confirms the listing belongs
        // to the new folder, not a stale root listing.
        vm.openDir(vm.file("文档"))
        assertEquals(listOf("说明.txt"), vm.loaded(listOf("文档")).files.map { it.fname })
        vm.navigateToLevel(0)
        // Waits for the root listing and for no running operation before creating the folder.
        vm.loaded(emptyList())
        vm.createFolder("新建")
        TestDownloads.until { vm.loaded().files.any { it.fname == "新建" } }
        vm.rename(vm.file("新建"), "改名")
        TestDownloads.until { vm.loaded().files.any { it.fname == "改名" } }
        // The move picker keeps its own moveUiState, separate from the main listing; its dirFid
        // becomes "/视频" after opening that folder.
        vm.openMoveRoot()
        TestDownloads.until { (vm.moveUiState as? BaiduCloudUiState.Loaded)?.files?.any { it.fname == "视频" } == true }
        vm.openMoveFolder((vm.moveUiState as BaiduCloudUiState.Loaded).files.first { it.fname == "视频" })
        TestDownloads.until { (vm.moveUiState as? BaiduCloudUiState.Loaded)?.dirFid == "/视频" }
        vm.moveHere(listOf(vm.file("改名")))
        TestDownloads.until { vm.loaded().files.none { it.fname == "改名" } }
        // Checked through the API directly, so the move is confirmed on the drive itself, not only
        // in the view model.
        assertEquals(listOf("改名"), api.listFiles("/视频", cookie).map { it.fname })
        // The returned link carries the password twice, after "提取码：" and as a pwd= query
        // parameter; the following lines check that both agree and that the link resolves to 文档.
        val link = vm.share(listOf(vm.file("文档")))!!
        val pwd = link.substringAfter("提取码：")
        val session = BaiduResolveRepository(api).createSession(link, null, cookie).getOrThrow()
        assertEquals("文档", session.title)
        assertEquals(pwd, Regex("pwd=(\\w+)").find(link)!!.groupValues[1])
        vm.toggleSelect(vm.file("视频"))
        // Deleting the selection also leaves multi-select mode, as the last assertion checks.
        vm.delete(vm.selected.toList())
        TestDownloads.until { vm.loaded().files.map { it.fname } == listOf("文档") }
        assertFalse(vm.multiSelectMode)
    }

    @Test
    fun `download a file and a selection with a folder, after the large-file hint`() = runBlocking {
        // The large file is 60 × 1024 × 1024 = 62,914,560 bytes; it is listed but never downloaded
        // here.
        val cookie = account("丁", "/一.bin" to 5000, "/夹/二.bin" to 7000, "/夹/子/三.bin" to 100, "/大.iso" to 60 * 1024 * 1024)
        val dir = TestDownloads.reset()
        val vm = BaiduCloudViewModel(api, { cookie }, TestDownloads.manager)
        vm.refresh()
        // A single plain file downloads at once, without the hint.
        vm.download(listOf(vm.file("一.bin")), dir)
        TestDownloads.until { File(dir, "一.bin").length() == 5000L }
        // A folder (or a large file) waits for the hint; "仍然下载" marks the hint seen and runs it.
        val dismissed = mutableStateOf(false)
        val kind = mutableStateOf("")
        val saveDir = mutableStateOf("")
        val dialog = mutableStateOf(false)
        vm.toggleSelect(vm.file("夹"))
        var ran = false
        // With the hint not yet dismissed, a folder in the selection opens the dialog, stores the
        // kind and target folder for later, and does not run the action.
        maybeShowBaiduLimit(dismissed, kind, saveDir, dialog, vm.selected, "batch", dir) { ran = true }
        assertTrue(dialog.value && !ran && kind.value == "batch" && saveDir.value == dir)
        dismissed.value = true
        // Once dismissed is true, the same call runs the action right away.
        maybeShowBaiduLimit(dismissed, kind, saveDir, dialog, vm.selected, "batch", dir) { vm.downloadSelected(dir) }
        // Folder contents keep their layout under the target: 夹/二.bin and 夹/子/三.bin.
        TestDownloads.until { File(dir, "夹/二.bin").length() == 7000L && File(dir, "夹/子/三.bin").length() == 100L }
        assertFalse(vm.multiSelectMode)
    }

    @Test
    fun `resolve a share - list, open a folder, download through a temp folder, save to own drive`() = runBlocking {
        val owner = account("分享者", "/资料/说明.txt" to 1200, "/资料/图/封面.png" to 900)
        val me = account("接收者")
        // The owner shares /资料 with the password k9k9, and StandIn.admin returns the share link.
        val link = StandIn.admin("baidu/shares", JSONObject().put("cookie", owner).put("paths", JSONArray(listOf("/资料"))).put("pwd", "k9k9"))
            .getString("link")
        val repo = BaiduResolveRepository(api)
        // A wrong pwd in the query string makes session creation fail with the wrong-password
        // message.
        assertEquals("提取码错误", repo.createSession("$link?pwd=zzzz", null, me).exceptionOrNull()?.message)
        // The link is found inside surrounding text, and the password is read from the "提取码: k9k9"
        // that follows it.
        val session = repo.createSession("链接: $link 提取码: k9k9", null, me).getOrThrow()
        // An empty folder token lists the share root; each entry's fidToken is then used to open
        // it.
        val root = repo.listFiles(session, "", me).getOrThrow()
        assertEquals(listOf("资料"), root.map { it.fname })
        val inner = repo.listFiles(session, root.single().fidToken, me).getOrThrow()
        assertEquals(listOf("图", "说明.txt"), inner.map { it.fname })
        // Getting the link copies the file into a temporary folder on the receiver's drive, which
        // is the single root entry checked below; cleanupDirFid names that folder so it can be
        // removed.
        val dl = repo.getDownloadLink(session, inner.first { !it.isdir }, me).getOrThrow()
        val dir = TestDownloads.reset()
        // The request carries the receiver's cookie through BaiduApi.downloadHeaders.
        TestDownloads.manager.enqueue(dl.downloadUrl, dl.fileName, BaiduApi.downloadHeaders(me), dl.size, saveDir = dir)
        TestDownloads.until { File(dir, "说明.txt").length() == 1200L }
        assertTrue(api.listFiles("/", me).single().fname.startsWith(BaiduResolveRepository.TEMP_DIR_PREFIX))
        repo.cleanupTempDir(dl.cleanupDirFid!!, me)
        assertEquals(emptyList<ShareFile>(), api.listFiles("/", me))
        // Saving the root entry copies the whole 资料 tree, subfolder included, into the receiver's
        // drive.
        repo.saveToDrive(session, root, me).getOrThrow()
        assertEquals(listOf("图", "说明.txt"), api.listFiles("/资料", me).map { it.fname })
        // An empty cookie fails with the please-log-in message.
        assertEquals("请先登录百度网盘", repo.getDownloadLink(session, inner.last(), "").exceptionOrNull()?.message)
    }

    @Test
    fun `listing pages through to the end, an expired login shows the login message`() {
        val cookie = account("戊", *Array(5) { "/f$it.txt" to 10 })
        // With pageSize 2, the five files f0..f4 arrive over three pages of 2, 2 and 1, and all
        // five must come back in order.
        val paged = BaiduApi().apply { pageSize = 2 }
        assertEquals((0..4).map { "f$it.txt" }, runBlocking { paged.listFiles("/", cookie) }.map { it.fname })
        // The cookie provider always returns the rejected cookie, so refresh ends in Error with
        // the login-expired message.
        val vm = BaiduCloudViewModel(api, { "BDUSS=expired" }, TestDownloads.manager)
        vm.refresh()
        TestDownloads.until { vm.uiState is BaiduCloudUiState.Error }
        assertEquals("百度网盘登录已失效，请重新登录", (vm.uiState as BaiduCloudUiState.Error).message)
    }
}
