/*
 * The top-level helpers serve this file and ILanzouDriveTest. standInAccount and standInTree seed
 * and read accounts through StandIn.admin. listing, names and file block until the folder view
 * model is idle and hand back its Loaded files. The test class covers LanzouAccountViewModel,
 * LanzouCloudViewModel and LanzouResolveRepository over one LanzouApi. drive() saves a fresh
 * account's cookie before building the view model, and each listing check waits through the
 * helpers, so it sees the outcome of the operation just started.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.LanzouAccountEntity
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.LanzouAccountRepository
import com.eldeza.app.data.repository.LanzouResolveRepository
import java.io.File
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** A fresh stand-in account of [family] (seeded tree: 文档/{说明.txt, 图片/a.jpg}, readme.md). */
internal fun standInAccount(family: String, nickname: String = "用户"): JSONObject = StandIn.admin(
    "lanzou/accounts",
    JSONObject().put("family", family).put("account", "u${System.nanoTime()}").put("password", "pw").put("nickname", nickname),
)

/** The account's nodes in the stand-in, by name. */
internal fun standInTree(family: String, owner: String): Map<String, JSONObject> =
    StandIn.admin("lanzou/tree", JSONObject().put("family", family).put("owner", owner)).getJSONArray("nodes")
        .let { a -> List(a.length()) { a.getJSONObject(it) } }.associateBy { it.getString("name") }

/** Waits for the folder's listing once no operation runs; the file names in it. */
internal fun LanzouFolderViewModel.listing(): List<ShareFile> {
    // An Error state also ends this wait, and the next line then throws with that state in its
    // message.
    TestDownloads.until { !isOperating && uiState !is LanzouCloudUiState.Loading }
    return (uiState as? LanzouCloudUiState.Loaded)?.files ?: error("not loaded: $uiState")
}

internal fun LanzouFolderViewModel.names() = listing().map { it.fname }

internal fun LanzouFolderViewModel.file(name: String) = listing().first { it.fname == name }

/**
 * Needs an exact length match, so a file still being written does not pass.
 */
internal fun awaitFile(path: File, size: Long) = TestDownloads.until { path.length() == size }

class LanzouDriveTest {
    private val db = AppDatabase.get()
    private val api = LanzouApi()
    private val repo = LanzouAccountRepository(db.lanzouAccountDao(), api)

    @BeforeEach
    fun clear() = runBlocking { db.lanzouAccountDao().clear() }

    private fun drive(): LanzouCloudViewModel = runBlocking {
        repo.saveCookie(standInAccount("lanzou").getString("cookie"))
        LanzouCloudViewModel(api, repo, TestDownloads.manager, flowOf(true))
    }

    @Test
    fun `log in by cookie and by password, add a second account, switch primary, log out`() = runBlocking {
        val a = standInAccount("lanzou", "小蓝")
        val b = standInAccount("lanzou", "小绿")
        val vm = LanzouAccountViewModel(repo)
        // saveCookie reports whether the cookie was accepted: true here, and false for the dead
        // cookie in a later test.
        assertTrue(vm.saveCookie(a.getString("cookie")))
        assertEquals("小蓝", repo.getAccount()?.nickname)
        vm.beginAddAccount()
        val second = vm.login(b.getString("account"), "pw").getOrThrow()
        assertEquals("小绿", second.nickname)
        // The first account stays primary after the second one is added.
        assertEquals("小蓝", repo.getAccount()?.nickname)
        MultiAccountViewModel(AccountDirectory(db)).setPrimary("lanzou", second.id)
        TestDownloads.until { runBlocking { repo.getAccount()?.nickname == "小绿" } }
        vm.logout()
        TestDownloads.until { runBlocking { repo.getAccount()?.nickname == "小蓝" } }
    }

    @Test
    fun `switching the primary account shows the other account's files, as the main screen wires the page`() = runBlocking {
        val a = standInAccount("lanzou")
        val b = standInAccount("lanzou")
        // Puts b.txt only in b's root (parent "-1"), so seeing it proves the page reads b's
        // account.
        StandIn.admin("lanzou/files", JSONObject().put("owner", b.getString("owner")).put("parent", "-1").put("names", JSONArray(listOf("b.txt"))))
        val accounts = LanzouAccountViewModel(repo)
        accounts.saveCookie(a.getString("cookie"))
        accounts.beginAddAccount()
        accounts.saveCookie(b.getString("cookie"))
        // The logged-in flow is mapped from lanzouAccount; the test expects the page to reload
        // when the primary switches.
        val vm = LanzouCloudViewModel(api, repo, TestDownloads.manager, accounts.lanzouAccount.map { it != null })
        TestDownloads.until { "readme.md" in vm.names() }
        assertFalse("b.txt" in vm.names())
        MultiAccountViewModel(AccountDirectory(db)).setPrimary("lanzou", db.lanzouAccountDao().getAccounts().first { it.cookie == b.getString("cookie") }.id)
        TestDownloads.until { "b.txt" in vm.names() }
    }

    @Test
    fun `a wrong password or a cookie that stopped working gives the message`() = runBlocking {
        val a = standInAccount("lanzou")
        assertEquals("账号或密码错误", repo.login(a.getString("account"), "wrong", false).exceptionOrNull()?.message)
        // saveCookie refuses a cookie with no valid session, so the row is written straight
        // through the DAO to reach the view model's error path.
        assertFalse(repo.saveCookie("phpdisk_info=gone; ylogin=1"))
        db.lanzouAccountDao().upsert(LanzouAccountEntity(cookie = "phpdisk_info=gone; ylogin=1"))
        val vm = LanzouCloudViewModel(api, repo, TestDownloads.manager, flowOf(true))
        TestDownloads.until { vm.uiState is LanzouCloudUiState.Error }
        assertEquals("蓝奏云登录已失效，请重新登录", (vm.uiState as LanzouCloudUiState.Error).message)
    }

    @Test
    fun `list the root, open a folder, back by the crumb bar`() {
        val vm = drive()
        assertEquals(listOf("文档", "readme.md"), vm.names())
        vm.openFolder(vm.file("文档"))
        assertEquals(listOf("图片", "说明.txt"), vm.names())
        // pathNames holds the opened folders from the root down.
        assertEquals(listOf("文档"), (vm.uiState as LanzouCloudUiState.Loaded).pathNames)
        vm.navigateToLevel(0)
        assertEquals(listOf("文档", "readme.md"), vm.names())
    }

    @Test
    fun `create a folder, rename, move, share with link and password, delete`() = runBlocking {
        val vm = drive()
        vm.names()
        vm.createFolder("归档")
        assertTrue("归档" in vm.names())
        vm.rename(vm.file("readme.md"), "说明书.md")
        assertTrue("说明书.md" in vm.names())
        vm.openMoveRoot()
        TestDownloads.until { vm.moveUiState is LanzouCloudUiState.Loaded }
        // moveDirName is read through follow, so the label is checked the way a recomposing screen
        // would see it after openMoveFolder.
        val moveLabel = follow { vm.moveDirName }
        vm.openMoveFolder((vm.moveUiState as LanzouCloudUiState.Loaded).files.first { it.fname == "归档" })
        TestDownloads.until { moveLabel() == "归档" }
        vm.moveHere(listOf(vm.file("说明书.md")))
        assertEquals(listOf("文档", "归档"), vm.names())
        val share = vm.share(listOf(vm.file("归档")))!!
        // The share text is the folder link, a space, then the password label.
        assertTrue(Regex("""^https://wwi\.lanzoux\.com/b0\w+ 密码:\w+$""").matches(share), share)
        vm.toggleSelect(vm.file("归档"))
        vm.deleteSelected()
        assertEquals(listOf("文档"), vm.names())
    }

    @Test
    fun `download one file, then a selection with a folder inside`() {
        val vm = drive()
        val one = TestDownloads.reset()
        vm.download(listOf(vm.file("readme.md")), one)
        awaitFile(File(one, "readme.md"), 1000)
        val many = TestDownloads.reset()
        vm.toggleSelect(vm.file("文档"))
        vm.toggleSelect(vm.file("readme.md"))
        vm.downloadSelected(many)
        awaitFile(File(many, "文档/图片/a.jpg"), 6000)
        awaitFile(File(many, "文档/说明.txt"), 2048)
        awaitFile(File(many, "readme.md"), 1000)
        // The selection download also leaves multi-select mode.
        assertFalse(vm.multiSelectMode)
    }

    @Test
    fun `resolve a folder share with its password - list, open a subfolder, download, and a wrong password says so`() = runBlocking {
        val acc = standInAccount("lanzou")
        val docs = standInTree("lanzou", acc.getString("owner")).getValue("文档")
        val resolve = LanzouResolveRepository(api)
        // The link is built from the folder's code in the tree, and the node's pwd is its
        // password.
        val link = "https://wwi.lanzoux.com/${docs.getString("code")}"
        // The bare link with the wrong password "zz99" fails with the wrong-password text.
        assertEquals("密码不正确", resolve.createSession(link, "zz99", "").exceptionOrNull()?.message)
        // The password goes after "密码:" in the link text and is read from there, so the separate
        // password argument is null.
        val session = resolve.createSession("$link 密码:${docs.getString("pwd")}", null, "").getOrThrow()
        assertEquals("文档", session.title)
        val files = resolve.listFiles(session, "0", "").getOrThrow()
        assertEquals(listOf("图片", "说明.txt"), files.map { it.fname })
        val pics = resolve.listFiles(session, files[0].fid, "").getOrThrow()
        val dl = resolve.getDownloadLink(session, pics.single()).getOrThrow()
        val dir = TestDownloads.reset()
        TestDownloads.manager.enqueue(dl.downloadUrl, dl.fileName, size = dl.size, saveDir = dir)
        awaitFile(File(dir, "a.jpg"), 6000)
    }

    @Test
    fun `listings read every page - drive folders and folder shares alike`() = runBlocking {
        val acc = standInAccount("lanzou")
        val docs = standInTree("lanzou", acc.getString("owner")).getValue("文档")
        // Adds 20 files of 10 bytes to 文档, which already holds 图片 and 说明.txt, so a full read gives
        // 20 + 2 = 22 entries.
        StandIn.admin("lanzou/files", JSONObject().put("owner", acc.getString("owner")).put("parent", docs.getString("id"))
            .put("names", JSONArray(List(20) { "f$it.bin" })).put("size", 10))
        repo.saveCookie(acc.getString("cookie"))
        // fetchLoginParams turns the cookie into the credentials listFolder needs; for a cookie
        // with no session it gives null, as checked below.
        val creds = api.fetchLoginParams(acc.getString("cookie"))!!
        assertEquals(22, api.listFolder(creds, docs.getString("id")).size)
        // listShareFolder answers with a pair whose second part is the file list.
        assertEquals(22, api.listShareFolder("https://wwi.lanzoux.com/${docs.getString("code")}", docs.getString("pwd")).second.size)
        assertNull(api.fetchLoginParams("phpdisk_info=none"))
    }
}
