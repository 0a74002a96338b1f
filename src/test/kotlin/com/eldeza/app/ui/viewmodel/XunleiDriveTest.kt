/*
 * Drives drive login, browsing, file operations, quota, token renewal and share resolving against
 * the StandIn admin endpoints. One api and one account repository are shared by every view model a
 * test builds. The init block wires the api's token and web-captcha refresh callbacks back into
 * the repository, so expired credentials are renewed through the stored account. cloud() and
 * resolver() read the access token, captcha token and user id through lambdas at call time, so
 * they follow whichever account is primary. Each test starts from an empty account table and
 * awaits asynchronous view-model work with TestDownloads.until.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.data.repository.XunleiResolveRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Xunlei drive jobs through its view models and resolve repository, wired as the main screen wires them. */
class XunleiDriveTest {
    private val dao = AppDatabase.get().xunleiAccountDao()
    private val api = XunleiApi()
    private val repo = XunleiAccountRepository(dao, api)
    /**
     * Works on the same repository the drive lambdas read, so a login here is what cloud() and
     * resolver() see.
     */
    private val accounts = XunleiAccountViewModel(repo)

    init {
        // The renewals exercised by the expire_tokens steps below go through these two callbacks
        // into the repository.
        api.refreshTokenProvider = { deviceId -> repo.refreshAccessToken(api, deviceId) }
        api.webCaptchaRefresher = { action, meta -> repo.refreshWebCaptcha(action, meta) }
    }

    /**
     * Lambdas rather than values: each request reads current credentials, so a refresh or a
     * primary switch takes effect without rebuilding the view model.
     */
    private fun cloud() = XunleiCloudViewModel(api, { repo.getAccessToken() }, { repo.getCaptchaToken() }, { repo.getUserId() }, TestDownloads.manager)

    /**
     * Unlike cloud(), the resolver also gets its own refresh lambda, which calls
     * refreshAccessToken without a device id.
     */
    private fun resolver() = XunleiResolveRepository(api, { repo.getAccessToken() }, { repo.getCaptchaToken() }, { repo.getUserId() }, { repo.refreshAccessToken(api) })

    private fun login(user: String = "standin@xunlei", password: String = "pass-1234"): String {
        // Clears any request left by an earlier step before starting a new login.
        accounts.cancelRequest()
        accounts.loginWithPassword(user, password)
        TestDownloads.until { accounts.loggedInNickname != null || accounts.errorMessage != null }
        // Waits for either outcome. A failed login throws with the server's message, stopping the
        // test.
        return accounts.loggedInNickname ?: error(accounts.errorMessage!!)
    }

    private fun loaded(vm: XunleiCloudViewModel): XunleiCloudUiState.Loaded {
        // Also waits for isOperating to drop, since operations such as rename run while uiState
        // stays Loaded. Any final state other than Loaded fails with its toString.
        TestDownloads.until { vm.uiState !is XunleiCloudUiState.Loading && !vm.isOperating }
        return vm.uiState as? XunleiCloudUiState.Loaded ?: error("${vm.uiState}")
    }

    /**
     * Reads the user's files from the admin view, independent of the view model, as JSON objects.
     */
    private fun ownFiles(uid: String) = StandIn.admin("xunlei/files", JSONObject().put("user_id", uid)).getJSONArray("files")
        .let { a -> List(a.length()) { a.getJSONObject(it) } }

    @BeforeEach
    fun clean() = runBlocking { dao.clear() }

    @Test
    fun `password login shows the nickname, a second account needs the web check, switch primary, log out`() = runBlocking {
        assertEquals("迅雷替身用户", login())
        // The first account logged in becomes the active one.
        assertEquals("u1001", repo.getUserId())
        accounts.beginAddAccount()
        accounts.loginWithPassword("second@xunlei", "pass-5678")
        // For the second account the server demands a web check. The view model exposes its URL in
        // verifyRequest rather than an error.
        TestDownloads.until { accounts.verifyRequest != null }
        val (url, _) = accounts.verifyRequest!!
        // The user passes the check in the browser; then the login is retried on the same device.
        HttpClients.apiClient().newCall(Request.Builder().url(url).build()).execute().close()
        accounts.retryLoginAfterVerify()
        TestDownloads.until { accounts.loggedInNickname == "第二个迅雷账号" }
        assertEquals(2, dao.getAccounts().size)
        // Adding an account leaves the primary unchanged.
        assertEquals("u1001", repo.getUserId())
        val multi = MultiAccountViewModel(AccountDirectory(AppDatabase.get()))
        multi.setPrimary("xunlei", dao.getAccounts().first { it.userId == "u1002" }.id)
        // The repository sees the new primary asynchronously, so the test polls its user id.
        TestDownloads.until { runBlocking { repo.getUserId() } == "u1002" }
        accounts.logout()
        // Logging out the primary hands it back to the remaining account.
        TestDownloads.until { runBlocking { repo.getUserId() } == "u1001" }
        accounts.cancelRequest()
        accounts.loginWithPassword("standin@xunlei", "wrong")
        TestDownloads.until { accounts.errorMessage != null }
        // A wrong password surfaces as errorMessage, not as a thrown failure.
        assertEquals("账号或密码错误", accounts.errorMessage)
    }

    @Test
    fun `sms login with a 60 s resend cooldown`() {
        accounts.sendSmsCode("13800000001")
        TestDownloads.until { accounts.smsCooldownSeconds > 0 }
        // The range allows a few seconds to pass between the send and the read.
        assertTrue(accounts.smsCooldownSeconds in 55..60)
        val code = StandIn.admin("xunlei/sms", JSONObject().put("phone", "13800000001")).getString("code")
        accounts.sendSmsCode("13800000001") // ignored while cooling down
        // A resend during the cooldown must not issue a new code; reading the code again proves it
        // is unchanged.
        assertEquals(code, StandIn.admin("xunlei/sms", JSONObject().put("phone", "13800000001")).getString("code"))
        accounts.loginWithSms("13800000001", code)
        TestDownloads.until { accounts.loggedInNickname != null || accounts.errorMessage != null }
        assertEquals("迅雷替身用户", accounts.loggedInNickname)
    }

    @Test
    fun `pasted web credential logs in, the drive then fetches its captcha token`() = runBlocking {
        // Malformed JSON is refused by returning false, not by throwing.
        assertFalse(accounts.saveWebCredential("{not json"))
        val web = StandIn.admin("xunlei/web_token", JSONObject().put("user_id", "u1001"))
        assertTrue(accounts.saveWebCredential(web.toString()))
        // A web-credential login stores an empty captcha token. The first drive request obtains
        // one, as checked two lines later.
        assertEquals("", repo.getCaptchaToken())
        val vm = cloud()
        vm.refresh()
        assertTrue(loaded(vm).files.any { it.fname == "文档" })
        assertTrue(repo.getCaptchaToken()!!.isNotBlank())
        // Its refresh goes through the web client id (authType "web").
        StandIn.admin("xunlei/expire_tokens", JSONObject().put("user_id", "u1001"))
        vm.refresh()
        // Listing after the expiry proves the token was renewed for this web-type account.
        assertTrue(loaded(vm).files.isNotEmpty())
    }

    @Test
    fun `browse, operations and downloads of the own drive`() = runBlocking {
        login()
        val vm = cloud()
        vm.refresh()
        val root = loaded(vm).files
        assertTrue(root.map { it.fname }.containsAll(listOf("文档", "视频", "readme.pdf")))
        // Looked up by name, since listing order is not asserted.
        val (doc, readme) = listOf("文档", "readme.pdf").map { n -> root.first { it.fname == n } }
        vm.openFolder(doc)
        assertEquals(listOf("文档"), loaded(vm).pathNames)
        vm.navigateToLevel(0)
        // navigateToLevel(0) returns to the root, whose listing must equal the first one.
        assertEquals(root, loaded(vm).files)

        val dir = TestDownloads.reset()
        // A single file lands directly in dir. downloadSelected on a folder recreates its tree,
        // including nested subfolders, under the target.
        vm.download(listOf(readme), dir)
        vm.toggleSelect(doc)
        vm.toggleSelect(readme)
        vm.downloadSelected("$dir/multi")
        // Downloads run in the background, so the test waits for every expected file's full size.
        TestDownloads.until {
            File(dir, "readme.pdf").length() == 5000L && File(dir, "multi/readme.pdf").length() == 5000L &&
                File(dir, "multi/文档/说明.txt").length() == 1200L && File(dir, "multi/文档/草稿/a.md").length() == 300L
        }

        vm.createFolder("新建")
        val made = loaded(vm).files.first { it.fname == "新建" }
        vm.rename(made, "改名")
        // The listing reloads after each operation, so the new and the renamed folder are looked
        // up again.
        val renamed = loaded(vm).files.first { it.fname == "改名" }
        vm.toggleSelect(readme)
        vm.openMoveRoot()
        vm.openMoveFolder(renamed)
        // The move picker keeps its own state in moveUiState, navigated apart from the main
        // listing.
        TestDownloads.until { (vm.moveUiState as? XunleiCloudUiState.Loaded)?.pathNames == listOf("改名") }
        vm.moveSelectedHere()
        loaded(vm)
        // moveSelectedHere moves the selection into the folder open in the picker; the server-side
        // parent_id confirms it.
        assertTrue(ownFiles("u1001").any { it.getString("name") == "readme.pdf" && it.getString("parent_id") == renamed.fid })
        // The \1 backreference requires the code after 提取码 to equal the pwd in the link.
        assertTrue(vm.share(listOf(renamed))!!.matches(Regex("https://pan.xunlei.com/s/VN\\w+\\?pwd=(\\w+)  提取码：\\1")))
        vm.deleteSelected(listOf(renamed))
        loaded(vm)
        // Deleting the folder also removes readme.pdf, which was moved into it.
        assertFalse(ownFiles("u1001").any { it.getString("name") in setOf("改名", "readme.pdf") })
    }

    @Test
    fun `quota, token refresh, expired login and paging`() = runBlocking {
        login()
        // Maps a drive key to its loader; only the xunlei entry is supplied.
        val quota = DriveQuotaViewModel(mapOf("xunlei" to { api.getQuota(repo.getAccessToken()!!, repo.getCaptchaToken()!!, repo.getUserId()!!) }))
        quota.loadAll()
        TestDownloads.until { quota.xunleiQuota.value != null }
        // Used space must equal the sum of the user's file sizes in the admin view.
        assertEquals(QuotaInfo(10995116277760, ownFiles("u1001").sumOf { it.getString("size").toLong() }), quota.xunleiQuota.value)

        val vm = cloud()
        val before = repo.getAccessToken()
        StandIn.admin("xunlei/expire_tokens", JSONObject().put("user_id", "u1001"))
        StandIn.admin("xunlei/expire_captcha", JSONObject().put("user_id", "u1001"))
        vm.refresh()
        assertTrue(loaded(vm).files.any { it.fname == "文档" })
        // With both tokens expired, refresh must renew them transparently and still load, leaving
        // a different access token.
        assertTrue(repo.getAccessToken() != before)
        StandIn.admin("xunlei/expire_tokens", JSONObject().put("user_id", "u1001"))
        StandIn.admin("xunlei/revoke_refresh", JSONObject().put("user_id", "u1001"))
        vm.refresh()
        TestDownloads.until { vm.uiState is XunleiCloudUiState.Error }
        // Once the refresh token is also revoked, renewal fails and the view model shows
        // LOGIN_EXPIRED as its Error message.
        assertEquals(XunleiApi.LOGIN_EXPIRED, (vm.uiState as XunleiCloudUiState.Error).message)

        // Creates a user with files f001 to f150.
        StandIn.admin("xunlei/user", JSONObject().put("id", "u1003").put("username", "many@xunlei").put("password", "p")
            .put("name", "多文件").put("tree", JSONArray((1..150).map { JSONObject().put("name", "f%03d".format(it)).put("size", 1) })))
        login("many@xunlei", "p")
        vm.refresh()
        // The same vm, reading credentials through lambdas, lists all 150 of the new user's files
        // in name order without being rebuilt.
        assertEquals((1..150).map { "f%03d".format(it) }, loaded(vm).files.map { it.fname })
    }

    @Test
    fun `resolve a share - wrong password, list, open a folder, download, save to own drive`() = runBlocking {
        val link = "https://pan.xunlei.com/s/VNx_1-a?pwd=x7k2#"
        // Without a login, createSession returns a failed Result carrying a login message instead
        // of throwing.
        assertEquals("请先登录迅雷网盘", resolver().createSession(link, null, "").exceptionOrNull()?.message)
        login()
        val r = resolver()
        // A passed code takes the place of the link's pwd, so a wrong one fails even though the
        // link carries the right one.
        assertEquals("提取码错误", r.createSession(link, "zzzz", "").exceptionOrNull()?.message)
        val session = r.createSession(link, null, "").getOrThrow()
        assertEquals("共享资料", session.title)
        // "0" lists the share's top level, which holds a single folder.
        val top = r.listFiles(session, "0", "").getOrThrow().single()
        val inner = r.listFiles(session, top.fid, "").getOrThrow()
        assertEquals(listOf("图片", "手册.pdf"), inner.map { it.fname })
        // Getting a link places the file in a temporary folder in the user's own drive, named by
        // cleanupDirFid.
        val dl = r.getDownloadLink(session, inner[1], "").getOrThrow()
        val dir = TestDownloads.reset()
        val id = TestDownloads.manager.enqueue(dl.downloadUrl, dl.fileName, size = dl.size, saveDir = dir)
        TestDownloads.await(id, 3)
        assertEquals(8000L, File(dir, "手册.pdf").length())
        // Removes that temporary folder. The check below confirms no folder named TEMP_DIR_NAME
        // remains.
        r.cleanupTempDir(dl.cleanupDirFid!!, "")
        // Saving the image folder copies its contents, such as 封面.jpg, into the user's own drive.
        r.saveToDrive(session, listOf(inner[0]), "", "").getOrThrow()
        val own = ownFiles("u1001")
        assertTrue(own.any { it.getString("name") == "封面.jpg" })
        assertFalse(own.any { it.getString("name") == XunleiResolveRepository.TEMP_DIR_NAME })
    }

    @Test
    fun `two files of a share fetched at once keep their own temp folder until each is cleaned up`() = runBlocking {
        login()
        val r = resolver()
        val session = r.createSession("https://pan.xunlei.com/s/VNx_1-a?pwd=x7k2#", null, "").getOrThrow()
        val inner = r.listFiles(session, r.listFiles(session, "0", "").getOrThrow().single().fid, "").getOrThrow()
        val manual = r.getDownloadLink(session, inner[1], "").getOrThrow()
        // Both links are taken before any cleanup, so each gets its own temporary folder.
        val cover = r.getDownloadLink(session, r.listFiles(session, inner[0].fid, "").getOrThrow().first { !it.isdir }, "").getOrThrow()
        r.cleanupTempDir(manual.cleanupDirFid!!, "")
        // Cleaning the first folder must leave the second file in the drive.
        assertTrue(ownFiles("u1001").any { it.getString("id") == cover.fid })
        r.cleanupTempDir(cover.cleanupDirFid!!, "")
        // Checked by prefix, so any folder whose name begins with TEMP_DIR_NAME counts.
        assertFalse(ownFiles("u1001").any { it.getString("name").startsWith(XunleiResolveRepository.TEMP_DIR_NAME) })
    }
}
