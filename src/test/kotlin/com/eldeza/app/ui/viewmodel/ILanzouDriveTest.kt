/*
 * Covers ILanzouAccountViewModel, ILanzouCloudViewModel and ILanzouResolveRepository over one
 * ILanzouApi. Each test starts from an empty account table. drive() seeds a fresh account through
 * standInAccount and logs in with its password before building the cloud view model. The listing
 * helpers declared in LanzouDriveTest.kt wait for the view model to go idle before each check. The
 * last test relies on the saved password to log in again once the app token is expired.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.repository.AccountDirectory
import com.eldeza.app.data.repository.ILanzouAccountRepository
import com.eldeza.app.data.repository.ILanzouResolveRepository
import java.io.File
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ILanzouDriveTest {
    private val db = AppDatabase.get()
    private val api = ILanzouApi()
    private val repo = ILanzouAccountRepository(db.ilanzouAccountDao(), api)

    @BeforeEach
    fun clear() = runBlocking { db.ilanzouAccountDao().clear() }

    private fun drive(): ILanzouCloudViewModel = runBlocking {
        // Each call seeds a new account, so no test sees files another test changed.
        repo.login(standInAccount("ilanzou").getString("account"), "pw", false).getOrThrow()
        ILanzouCloudViewModel(api, repo, TestDownloads.manager, flowOf(true))
    }

    @Test
    fun `password login gives token, uuid, user id and nickname, quota on the card, second account, switch primary, log out`() = runBlocking {
        val a = standInAccount("ilanzou", "优享甲")
        val b = standInAccount("ilanzou", "优享乙")
        val vm = ILanzouAccountViewModel(repo)
        // A wrong password fails the Result, and its message is the wrong-credentials text.
        assertEquals("账号或密码错误", vm.login(a.getString("account"), "wrong").exceptionOrNull()?.message)
        val first = vm.login(a.getString("account"), "pw").getOrThrow()
        assertEquals("优享甲", first.nickname)
        assertEquals(a.getString("owner"), first.userId)
        assertTrue(first.appToken.isNotBlank() && first.uuid.isNotBlank())
        val quota = DriveQuotaViewModel(mapOf("ilanzou" to { repo.getActiveCookie()?.let { api.getQuota(it) } }))
        quota.loadAll()
        TestDownloads.until { quota.ilanzouQuota.value != null }
        // 9048 used bytes: the seeded 说明.txt (2048), 图片/a.jpg (6000) and readme.md (1000).
        assertEquals(2048L + 6000 + 1000, quota.ilanzouQuota.value?.usedBytes)
        vm.beginAddAccount()
        val second = vm.login(b.getString("account"), "pw").getOrThrow()
        // Adding the second account leaves the first one primary.
        assertEquals("优享甲", repo.getAccount()?.nickname)
        MultiAccountViewModel(AccountDirectory(db)).setPrimary("ilanzou", second.id)
        TestDownloads.until { runBlocking { repo.getAccount()?.nickname == "优享乙" } }
        vm.logout()
        TestDownloads.until { runBlocking { repo.getAccount()?.nickname == "优享甲" } }
    }

    @Test
    fun `browse and crumb back, create, rename, move, delete`() {
        val vm = drive()
        assertEquals(listOf("文档", "readme.md"), vm.names())
        vm.enterFolder(vm.file("文档"))
        assertEquals(listOf("图片", "说明.txt"), vm.names())
        vm.navigateToLevel(0)
        vm.createFolder("归档")
        // Folders are listed before files, so the new 归档 sits between 文档 and readme.md.
        assertEquals(listOf("文档", "归档", "readme.md"), vm.names())
        vm.rename(vm.file("readme.md"), "说明书.md")
        vm.openMoveRoot()
        // The move picker loads its own state into moveUiState; the test waits for it before
        // picking the target folder.
        TestDownloads.until { vm.moveUiState is LanzouCloudUiState.Loaded }
        vm.openMoveFolder((vm.moveUiState as LanzouCloudUiState.Loaded).files.first { it.fname == "归档" })
        vm.moveHere(listOf(vm.file("说明书.md")))
        assertEquals(listOf("文档", "归档"), vm.names())
        vm.enterFolder(vm.file("归档"))
        assertEquals(listOf("说明书.md"), vm.names())
        vm.navigateToLevel(0)
        vm.delete(listOf(vm.file("归档")))
        assertEquals(listOf("文档"), vm.names())
    }

    @Test
    fun `download one file, then a selection with a folder inside`() {
        val vm = drive()
        val one = TestDownloads.reset()
        vm.download(listOf(vm.file("readme.md")), one)
        awaitFile(File(one, "readme.md"), 1000)
        val many = TestDownloads.reset()
        // toggleSelectAll is given the current listing, so every root entry, the folder included,
        // is selected.
        vm.toggleSelectAll(vm.listing())
        vm.downloadSelected(many)
        awaitFile(File(many, "文档/图片/a.jpg"), 6000)
        awaitFile(File(many, "文档/说明.txt"), 2048)
        awaitFile(File(many, "readme.md"), 1000)
    }

    @Test
    fun `share with link and code, then resolve it - list, open a folder, download, and a wrong code says so`() = runBlocking {
        val vm = drive()
        val text = vm.share(listOf(vm.file("文档")))!!
        assertTrue(Regex("""^https://www\.ilanzou\.com/s/\w+ 提取码:\w+$""").matches(text), text)
        val resolve = ILanzouResolveRepository(api, repo)
        // Only the URL before the space is passed with the wrong code "nope", and the failure
        // names the wrong code.
        assertEquals("提取码错误", resolve.createSession(text.substringBefore(" "), "nope", "").exceptionOrNull()?.message)
        // Here the whole text goes in with a null code, so the code is taken from the text itself.
        val session = resolve.createSession(text, null, "").getOrThrow()
        assertEquals("文档", session.title)
        val docs = resolve.listFiles(session, "0", "").getOrThrow().single()
        val inside = resolve.listFiles(session, docs.fid, "").getOrThrow()
        assertEquals(listOf("图片", "说明.txt"), inside.map { it.fname })
        val dl = resolve.getDownloadLink(session, inside[1]).getOrThrow()
        val dir = TestDownloads.reset()
        TestDownloads.manager.enqueue(dl.downloadUrl, dl.fileName, size = dl.size, saveDir = dir)
        awaitFile(File(dir, "说明.txt"), 2048)
    }

    @Test
    fun `an expired app token logs in again with the saved password, once`() = runBlocking {
        val vm = drive()
        vm.names()
        val before = repo.getAccount()!!
        // Expires this account's app token on the server side, so the next request meets an
        // expired token.
        StandIn.admin("lanzou/expire", JSONObject().put("account", before.account))
        vm.refresh()
        assertEquals(listOf("文档", "readme.md"), vm.names())
        // The refresh logged in again with the saved password: the app token changed, but the uuid
        // stayed.
        assertNotEquals(before.appToken, repo.getAccount()!!.appToken)
        assertEquals(before.uuid, repo.getAccount()!!.uuid)
        // With the saved password changed, the re-login fails, and the error shows the
        // expired-login text with the login failure in parentheses.
        db.ilanzouAccountDao().upsert(repo.getAccount()!!.copy(password = "changed"))
        StandIn.admin("lanzou/expire", JSONObject().put("account", before.account))
        vm.refresh()
        TestDownloads.until { vm.uiState is LanzouCloudUiState.Error }
        assertEquals("登录已过期，请重新登录（账号或密码错误）", (vm.uiState as LanzouCloudUiState.Error).message)
    }
}
