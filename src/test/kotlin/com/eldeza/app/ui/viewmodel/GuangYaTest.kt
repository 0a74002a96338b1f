/*
 * Drives GuangYaAccountViewModel and GuangYaCloudViewModel over one GuangYaApi. Every test starts
 * from an empty account table and a freshly built account view model. Most tests then log in and
 * build a cloud view model. Its helpers loaded and file block until uiState reaches a Loaded state
 * matching a predicate, which is how each step waits for the previous operation to show in the
 * listing. Shares are opened through GuangYaResolveRepository, and downloads run through
 * TestDownloads.manager and are checked by file size on disk.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.GuangYaAccountRepository
import com.eldeza.app.data.repository.GuangYaResolveRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** GuangYa drive jobs through its repositories and view models, built as the main screen builds them, against the stand-in. */
class GuangYaTest {
    private val db = AppDatabase.get()
    private val dao = db.guangyaAccountDao()
    private val api = GuangYaApi()
    /**
     * The api asks the repository for the device id through this provider, so api and repo are
     * wired to each other before any request.
     */
    private val repo = GuangYaAccountRepository(dao, api).also { r -> api.setDeviceIdProvider { r.getDeviceId() } }
    private lateinit var accounts: GuangYaAccountViewModel

    /** The view model reads the account as it starts, so it starts after the previous test's accounts are gone. */
    @BeforeEach
    fun clear() = runBlocking { dao.clear(); accounts = GuangYaAccountViewModel(repo) }

    private fun cloud(): GuangYaCloudViewModel =
        GuangYaCloudViewModel(api, repo, TestDownloads.manager, MutableStateFlow(true))

    private fun GuangYaCloudViewModel.loaded(test: (GuangYaCloudUiState.Loaded) -> Boolean = { true }) = runBlocking {
        // Blocks the calling thread up to 10 seconds for a Loaded state that passes test; a
        // timeout throws instead of returning.
        withTimeout(10_000) { uiState.first { it is GuangYaCloudUiState.Loaded && test(it) } as GuangYaCloudUiState.Loaded }
    }

    /**
     * Waits for a listing that holds name before picking the entry, so calls right after
     * createFolder or rename see the new entry.
     */
    private fun GuangYaCloudViewModel.file(name: String) = loaded { s -> s.files.any { it.fname == name } }.files.first { it.fname == name }

    private fun login(phone: String = "13800000001", password: String = "guangya-pass-1") =
        runBlocking { assertEquals(true to null, accounts.login(phone, password)) }

    @Test
    fun `password login shows the nickname, a second account is added, primary switches, logout`() = runBlocking {
        assertEquals(false to "账号或密码错误", accounts.login("13800000001", "wrong"))
        login()
        assertEquals("光鸭用户甲", withTimeout(5_000) { accounts.guangyaAccount.first { it != null } }!!.nickname)
        accounts.beginAddAccount()
        login("13800000002", "guangya-pass-2")
        // After beginAddAccount the second login adds a row instead of replacing one, and the
        // first account stays primary.
        assertEquals(setOf("光鸭用户乙", "光鸭用户甲"), dao.getAccounts().map { it.nickname }.toSet())
        assertEquals("光鸭用户甲", dao.getAccount()!!.nickname)
        val multi = MultiAccountViewModel(AccountDirectory(db))
        multi.setPrimary("guangya", dao.getAccounts().first { it.nickname == "光鸭用户乙" }.id)
        withTimeout(5_000) { accounts.guangyaAccount.first { it?.nickname == "光鸭用户乙" } }
        // The token from ensureAccessToken now belongs to the new primary, as the nickname from
        // the account info shows.
        assertEquals("光鸭用户乙", api.getAccountInfo(repo.ensureAccessToken()!!).nickname)
        accounts.logout()
        // Logging out the primary falls back to the remaining account; the second logout leaves
        // none.
        withTimeout(5_000) { accounts.guangyaAccount.first { it?.nickname == "光鸭用户甲" } }
        accounts.logout()
        withTimeout(5_000) { accounts.guangyaAccount.first { it == null } }
        Unit
    }

    @Test
    fun `SMS sign-up, then sign-in to the same phone, a malformed code is refused before any request`() = runBlocking {
        // A phone number new to each run: for example nanoTime % 100000000 = 12345 gives
        // "13912345", padded with 7s to "13912345777". So the first round signs up a new user and
        // the second signs in a known one.
        val phone = "139${System.nanoTime() % 100_000_000}".padEnd(11, '7')
        for (existing in listOf(false, true)) {
            val (challenge, err) = accounts.sendSmsCode(phone)
            assertNull(err)
            assertEquals(existing, challenge!!.isExistingUser)
            // The malformed code "12a4" gets the invalid-or-expired code message, and the login
            // does not succeed.
            assertEquals(false to "短信验证码错误或已过期，请重新获取", accounts.smsLogin(phone, challenge.verificationId, "12a4", existing))
            // The valid code for this phone is read back through StandIn.admin.
            val code = StandIn.admin("guangya/sms", JSONObject().put("phone", phone)).getString("code")
            assertEquals(true to null, accounts.smsLogin(phone, challenge.verificationId, code, existing))
        }
        // An account created by SMS sign-up carries the phone number as its nickname.
        assertEquals(phone, dao.getAccount()!!.nickname)
    }

    @Test
    fun `browse, crumb back, create folder, rename, move, delete and quota`() {
        login()
        val vm = cloud()
        vm.openFolder(vm.file("视频"))
        // pathNames lists the opened folders from the root down; the root itself is an empty list.
        assertEquals(listOf("视频"), vm.loaded { it.pathNames.isNotEmpty() }.pathNames)
        vm.openFolder(vm.file("花絮"))
        assertEquals(listOf("clip.mp4"), vm.loaded { it.pathNames.size == 2 }.files.map { it.fname })
        vm.navigateTo(0)
        vm.loaded { it.pathNames.isEmpty() }
        val name = "新建${System.nanoTime()}"
        vm.createFolder(name)
        vm.actionTarget = vm.file(name)
        vm.rename(vm.actionTarget!!, "$name-改")
        val folder = vm.file("$name-改")
        vm.createFolder("$name-子")
        vm.actionTarget = vm.file("$name-子")
        // The move picker keeps its own listing in moveFolders. openMoveRoot fills it with the
        // root, and selectFileForMove enters the chosen folder. Waiting for moveDirName to match
        // makes sure moveHere moves the action target into that folder and not into the root.
        vm.openMoveRoot()
        runBlocking { withTimeout(5_000) { vm.moveFolders.first { list -> list.any { it.fid == folder.fid } } } }
        vm.selectFileForMove(folder)
        // The predicate ignores the emitted list and checks moveDirName, re-checking it on each
        // emission of moveFolders.
        runBlocking { withTimeout(5_000) { vm.moveFolders.first { vm.moveDirName == folder.fname } } }
        vm.moveHere()
        vm.loaded { s -> s.files.none { it.fname == "$name-子" } }
        vm.openFolder(folder)
        vm.file("$name-子")
        vm.navigateTo(0)
        vm.toggleSelect(vm.file(folder.fname))
        vm.deleteSelected()
        vm.loaded { s -> s.files.none { it.fid == folder.fid } }
        val quota = DriveQuotaViewModel(mapOf("guangya" to { repo.ensureAccessToken()?.let { api.getQuota(it) } }))
        quota.loadAll()
        val q = runBlocking { withTimeout(5_000) { quota.guangyaQuota.first { it != null } } }!!
        // The account must already use some space and still have room left.
        assertTrue(q.usedBytes > 0 && q.totalBytes > q.usedBytes)
    }

    @Test
    fun `download one file and a selection with a folder inside into the download folder`() {
        val dir = TestDownloads.reset()
        // The fresh directory also becomes the download folder setting, which is where the single
        // download without a path lands.
        TestDownloads.settings.setDownloadDirUri(dir)
        login()
        val vm = cloud()
        vm.download(vm.file("readme.md"))
        vm.toggleSelect(vm.file("文档"))
        vm.toggleSelect(vm.file("readme.md"))
        vm.downloadSelected(File(dir, "to").path)
        // Sizes by relative path. readme.md appears twice: once at the top of dir from the single
        // download, and once under to from the selection, which keeps 文档 as a subfolder.
        val want = mapOf("readme.md" to 1200L, "to/readme.md" to 1200L, "to/文档/说明.txt" to 2048L, "to/文档/报告.pdf" to 50_000L)
        TestDownloads.until { want.all { (path, size) -> File(dir, path).length() == size } }
    }

    @Test
    fun `share with passcode and expiry, resolve it, open a folder, download, restore to own drive`() = runBlocking {
        login()
        val vm = cloud()
        vm.toggleSelect(vm.file("视频"))
        val link = vm.share("k9k9", 7)!!
        assertTrue(link.endsWith("提取码：k9k9"), link)
        val resolve = GuangYaResolveRepository(api) { repo.getAccessToken() }
        // The link is the part of the share text before the first space; the passcode label
        // follows it.
        val url = link.substringBefore(' ')
        // The wrong passcode "0000" fails the session with the open-share error text.
        assertEquals("打开分享失败：提取码错误", resolve.createSession(url, "0000", "").exceptionOrNull()?.message)
        val session = resolve.createSession(url, "k9k9", "").getOrThrow()
        // Fid "0" lists the share root, which holds only the shared 视频 folder.
        val folder = resolve.listFiles(session, "0", "").getOrThrow().single()
        val files = resolve.listFiles(session, folder.fid, "").getOrThrow()
        assertEquals(setOf("demo.mp4", "花絮"), files.map { it.fname }.toSet())
        val dl = resolve.getDownloadLink(session, files.first { it.fname == "demo.mp4" }, "").getOrThrow()
        val id = TestDownloads.manager.enqueue(dl.downloadUrl, dl.fileName, size = dl.size, saveDir = TestDownloads.reset())
        assertEquals(300_000, File(TestDownloads.await(id, 3).savePath).length())
        // The download link came with a temporary folder fid; after cleanupTempDir, the drive's
        // own refreshed listing must no longer hold that fid.
        resolve.cleanupTempDir(dl.cleanupDirFid!!, "")
        vm.refresh()
        vm.loaded { s -> s.files.none { it.fid == dl.cleanupDirFid } }
        val target = "转存${System.nanoTime()}"
        vm.createFolder(target)
        val into = vm.file(target)
        // saveToDrive copies the listed share entries into the new folder, whose listing then
        // shows both names.
        resolve.saveToDrive(session, files, into.fid, "").getOrThrow()
        vm.openFolder(into)
        assertEquals(setOf("demo.mp4", "花絮"), vm.loaded { it.dirFid == into.fid }.files.map { it.fname }.toSet())
    }

    @Test
    fun `paging - own folder pages and share cursors are read to the end without repeats`() = runBlocking {
        login()
        val vm = cloud()
        val name = "大量${System.nanoTime()}"
        vm.createFolder(name)
        val folder = vm.file(name)
        // Seeds 230 files into the new folder of the first test account. Counting distinct fids
        // catches both a missing page and a repeated one, since either leaves the count different
        // from 230.
        StandIn.admin("guangya/files", JSONObject().put("phone", "13800000001").put("parentId", folder.fid).put("count", 230))
        vm.openFolder(folder)
        assertEquals(230, vm.loaded { it.dirFid == folder.fid }.files.map(ShareFile::fid).toSet().size)
        vm.navigateTo(0)
        vm.toggleSelect(vm.file(name))
        val resolve = GuangYaResolveRepository(api) { repo.getAccessToken() }
        // share(null, null) shares with no passcode or expiry, so createSession is given the bare
        // link and a null passcode.
        val session = resolve.createSession(vm.share(null, null)!!, null, "").getOrThrow()
        assertEquals(230, resolve.listFiles(session, folder.fid, "").getOrThrow().map(ShareFile::fid).toSet().size)
    }

    @Test
    fun `an old access token is refreshed, a dead refresh token reads as an expired login`() = runBlocking {
        login()
        val old = dao.getAccount()!!
        // updatedAt = 0 makes the stored token look old, so ensureAccessToken refreshes it and
        // saves the new token in the row.
        dao.upsert(old.copy(updatedAt = 0))
        val fresh = repo.ensureAccessToken()!!
        assertNotEquals(old.accessToken, fresh)
        assertEquals(fresh, dao.getAccount()!!.accessToken)
        assertEquals("光鸭用户甲", api.getAccountInfo(fresh).nickname)
        // Writing the old row back restores the refresh token the refresh above already used. The
        // cloud view model must then end in the expired-login error rather than a listing.
        dao.upsert(old.copy(updatedAt = 0))
        val vm = cloud()
        val error = withTimeout(10_000) { vm.uiState.first { it is GuangYaCloudUiState.Error } }
        assertEquals(GuangYaCloudUiState.Error("光鸭登录已过期，请重新登录"), error)
    }
}
