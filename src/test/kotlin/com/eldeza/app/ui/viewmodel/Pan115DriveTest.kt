/*
 * Covers the Pan115 account, cloud and resolve code over Pan115Api. account seeds a new account
 * with its own UID cookie and a file tree described by paths, and cloud builds a view model that
 * reads that cookie through a lambda. loaded waits until uiState is Loaded at the wanted path and
 * no operation runs, so each step sees the previous change. The last tests cover paging with a
 * small pageSize, the error states for an expired cookie and for a false logged-in flow, and a
 * slow folder listing that returns after navigating back.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.Pan115AccountRepository
import com.eldeza.app.data.repository.Pan115ResolveRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.UUID

class Pan115DriveTest {
    private val db = AppDatabase.get()
    private val api = Pan115Api()

    /** A fresh stand-in account holding [files] (path to size; a path ending in "/" is a folder). */
    private fun account(name: String, vararg files: Pair<String, Int>): String {
        // A random UUID in UID keeps every seeded account's cookie distinct across tests and runs.
        val cookie = "UID=t-${UUID.randomUUID()}; CID=c; SEID=s"
        val list = JSONArray(files.map { JSONObject().put("path", it.first).put("size", it.second) })
        StandIn.admin("pan115/accounts", JSONObject().put("cookie", cookie).put("name", name).put("email", "$name@example.com").put("files", list))
        return cookie
    }

    private fun cloud(cookie: String) = Pan115CloudViewModel(api, { cookie }, TestDownloads.manager, MutableStateFlow(true))

    private fun Pan115CloudViewModel.loaded(names: List<String>? = null): Pan115CloudUiState.Loaded {
        var s: Pan115CloudUiState.Loaded? = null
        // names == null accepts any path; a list must equal pathNames exactly, and emptyList()
        // means the root.
        TestDownloads.until { s = (uiState as? Pan115CloudUiState.Loaded)?.takeIf { names == null || it.pathNames == names }; s != null && !isOperating }
        return s!!
    }

    private fun Pan115CloudViewModel.file(name: String) = loaded().files.first { it.fname == name }

    @Test
    fun `log in by cookie, add a second account, switch primary, quota, log out`() = runBlocking {
        // Only this test uses the account table, so only it clears the table; the others hand
        // cookies straight to the view model.
        db.pan115AccountDao().clear()
        val a = account("甲", "/a.bin" to 1000)
        val b = account("乙")
        val repo = Pan115AccountRepository(db.pan115AccountDao(), api)
        val vm = Pan115AccountViewModel(repo)
        // "UID=expired" matches no session, so saveCookie returns false and stores nothing.
        assertFalse(vm.saveCookie("UID=expired"))
        assertTrue(vm.saveCookie(a))
        assertEquals("甲", repo.getAccount()?.nickname)
        vm.beginAddAccount()
        assertTrue(vm.saveCookie(b))
        // Switching through AccountDirectory directly lets getActiveCookie be checked as soon as
        // setPrimary returns.
        AccountDirectory(db).setPrimary("pan115", db.pan115AccountDao().getAccounts().first { it.nickname == "乙" }.id)
        assertEquals(b, repo.getActiveCookie())
        // Switches back by the literal id "pan115", which the quota check then expects to be
        // account 甲's.
        AccountDirectory(db).setPrimary("pan115", "pan115")
        val quota = DriveQuotaViewModel(mapOf("pan115" to { repo.getActiveCookie()?.let { api.getQuota(it) } }))
        quota.loadAll()
        TestDownloads.until { quota.pan115Quota.value != null }
        // 1000 used bytes is 甲's single /a.bin.
        assertEquals(1000, quota.pan115Quota.value!!.usedBytes)
        vm.logout()
        // Logging out the primary 甲 leaves 乙 as the one remaining account.
        TestDownloads.until { runBlocking { repo.getAccount()?.nickname } == "乙" }
        assertEquals(1, db.pan115AccountDao().getAccounts().size)
    }

    @Test
    fun `browse with the account header, create folder, rename, move, delete and share change the drive`() = runBlocking {
        val cookie = account("丙", "/文档/说明.txt" to 300, "/视频/" to 0)
        val vm = cloud(cookie)
        val root = vm.loaded(emptyList())
        // The root state carries the account header: the cookie status text and the email given
        // when seeding.
        assertEquals(listOf("Cookie 有效", "丙@example.com"), listOf(root.cookieStatus, root.userEmail))
        assertTrue(root.user115Id.isNotBlank())
        vm.openDir(vm.file("文档"))
        assertEquals(listOf("说明.txt"), vm.loaded(listOf("文档")).files.map { it.fname })
        vm.navigateToLevel(0)
        vm.loaded(emptyList())
        vm.createFolder("新建")
        TestDownloads.until { vm.loaded().files.any { it.fname == "新建" } }
        vm.rename(vm.file("新建"), "改名")
        TestDownloads.until { vm.loaded().files.any { it.fname == "改名" } }
        vm.openMoveRoot()
        // Waits for the picker's own listing to hold 视频 before opening it as the move target.
        TestDownloads.until { (vm.moveUiState as? Pan115CloudUiState.Loaded)?.files?.any { it.fname == "视频" } == true }
        val video = (vm.moveUiState as Pan115CloudUiState.Loaded).files.first { it.fname == "视频" }
        vm.openMoveFolder(video)
        TestDownloads.until { (vm.moveUiState as? Pan115CloudUiState.Loaded)?.dirFid == video.fid }
        vm.moveHere(listOf(vm.file("改名")))
        TestDownloads.until { vm.loaded().files.none { it.fname == "改名" } }
        // Checked straight against the API: the renamed folder now sits inside 视频.
        assertEquals(listOf("改名"), api.listFiles(video.fid, cookie).map { it.fname })
        val link = vm.share(listOf(vm.file("文档")))!!
        assertEquals("文档", Pan115ResolveRepository(api).createSession(link, null, cookie).getOrThrow().title)
        vm.toggleSelect(vm.file("视频"))
        vm.delete(vm.selected.toList())
        TestDownloads.until { vm.loaded().files.map { it.fname } == listOf("文档") }
    }

    @Test
    fun `download a file and a selection with a folder`() = runBlocking {
        // Nested paths give 夹 a file and a subfolder, so the selection download must recurse two
        // levels to fetch 子/三.bin.
        val cookie = account("丁", "/一.bin" to 5000, "/夹/二.bin" to 7000, "/夹/子/三.bin" to 100)
        val dir = TestDownloads.reset()
        val vm = cloud(cookie)
        vm.download(listOf(vm.file("一.bin")), dir)
        TestDownloads.until { File(dir, "一.bin").length() == 5000L }
        vm.toggleSelect(vm.file("夹"))
        vm.downloadSelected(dir)
        TestDownloads.until { File(dir, "夹/二.bin").length() == 7000L && File(dir, "夹/子/三.bin").length() == 100L }
    }

    @Test
    fun `resolve a share - list, open a folder, download, save to own drive, wrong code`() = runBlocking {
        val owner = account("分享者", "/资料/说明.txt" to 1200, "/资料/图/封面.png" to 900)
        val me = account("接收者")
        // Shares /资料 with receive code k9k9. The link carries the code, which is why replace can
        // swap in a wrong one.
        val link = StandIn.admin("pan115/shares", JSONObject().put("cookie", owner).put("paths", JSONArray(listOf("/资料"))).put("receive_code", "k9k9"))
            .getString("link")
        val repo = Pan115ResolveRepository(api)
        val wrong = repo.createSession(link.replace("k9k9", "zzzz"), null, me)
        assertEquals("访问码错误", wrong.exceptionOrNull()?.message)
        val session = repo.createSession(link, null, me).getOrThrow()
        val root = repo.listFiles(session, "0", me).getOrThrow()
        assertEquals(listOf("资料"), root.map { it.fname })
        val inner = repo.listFiles(session, root.single().fid, me).getOrThrow()
        assertEquals(listOf("图", "说明.txt"), inner.map { it.fname })
        val dl = repo.getDownloadLink(session, inner.first { !it.isdir }, me).getOrThrow()
        val dir = TestDownloads.reset()
        // The download request carries headers built from the receiver's cookie through
        // downloadHeaders(me).
        TestDownloads.manager.enqueue(dl.downloadUrl, dl.fileName, Pan115Api.downloadHeaders(me), dl.size, saveDir = dir)
        TestDownloads.until { File(dir, "说明.txt").length() == 1200L }
        // Saving the share root copies 资料 with its contents into me's empty drive, so its root
        // then holds just that folder.
        repo.saveToDrive(session, root, me).getOrThrow()
        val saved = api.listFiles("0", me).single()
        assertEquals(listOf("图", "说明.txt"), api.listFiles(saved.fid, me).map { it.fname })
        // With an empty cookie, getting a download link fails with the please-log-in message.
        assertEquals("请先登录 115 网盘", repo.getDownloadLink(session, inner.last(), "").exceptionOrNull()?.message)
    }

    @Test
    fun `listing pages through to the end, an expired login shows the login message`() {
        val cookie = account("戊", *Array(5) { "/f$it.txt" to 10 })
        // pageSize 2 over 5 files takes three pages (2, 2, 1); the exact ordered list shows no
        // page was skipped or repeated.
        val paged = Pan115Api().apply { pageSize = 2 }
        assertEquals((0..4).map { "f$it.txt" }, runBlocking { paged.listFiles("0", cookie) }.map { it.fname })
        val vm = cloud("UID=expired")
        TestDownloads.until { vm.uiState is Pan115CloudUiState.Error }
        assertEquals("115 登录已失效，请重新登录", (vm.uiState as Pan115CloudUiState.Error).message)
        // With the logged-in flow false, the view model shows the not-logged-in message even
        // though the cookie works.
        val out = Pan115CloudViewModel(api, { cookie }, TestDownloads.manager, MutableStateFlow(false))
        TestDownloads.until { (out.uiState as? Pan115CloudUiState.Error)?.message == "尚未登录 115 网盘" }
    }

    @Test
    fun `going back before a slow folder listing returns keeps showing the root`() = runBlocking {
        val cookie = account("己", "/慢/a.txt" to 10, "/b.txt" to 10)
        val slow = Pan115Api {
            HttpClients.apiClient().newBuilder().addInterceptor { chain ->
                if (chain.request().url.queryParameter("cid").let { it != null && it != "0" }) Thread.sleep(1500)
                chain.proceed(chain.request())
            }.build()
        }
        val vm = Pan115CloudViewModel(slow, { cookie }, TestDownloads.manager, MutableStateFlow(true))
        vm.openDir(vm.file("慢"))
        // Goes back to the root before the slow 慢 listing has returned.
        vm.navigateToLevel(0)
        vm.loaded(emptyList())
        // Sleeps past the 1.5-second delay so the late listing has arrived; the root and its empty
        // path must still be shown.
        Thread.sleep(2000)
        assertEquals(listOf("b.txt", "慢"), vm.loaded().files.map { it.fname }.sorted())
        assertEquals(emptyList<String>(), vm.loaded().pathNames)
    }
}
