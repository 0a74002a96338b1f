/*
 * Drives Quark and UC accounts and share links through the repositories and QuarkApi/UCApi,
 * against accounts created through StandIn.admin. Each test seeds its own accounts with random
 * tokens, so every drive starts empty and does not see another test's files. The database from
 * AppDatabase.get() is shared, and it is cleared where a test counts accounts. The tests cover
 * cookie login and switching, resolving a share into a session, listing and paging, downloading
 * through a temporary folder or without saving, saving to the drive, login expiry and the UC file
 * page.
 */
package com.eldeza.app.data.repository

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.ui.viewmodel.UCCloudUiState
import com.eldeza.app.ui.viewmodel.UCCoudViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Quark (and UC, the same backend) accounts and share links through the repositories, against the stand-in. */
class QuarkRepositoriesTest {
    private val db = AppDatabase.get()
    private val api = QuarkApi()
    private val accounts = QuarkAccountRepository(db.quarkAccountDao(), api)
    private val resolve = QuarkResolveRepository(api)

    /** A stand-in account with [files] (path -> size); returns its login cookie. */
    private fun account(nickname: String, files: String = "{}", drive: String = "quark"): String {
        // files is spliced into the JSON as raw text, so it must be a JSON object of path to size.
        // The random UUID token keeps every account distinct.
        val body = JSONObject("""{"drive":"$drive","nickname":"$nickname","files":$files}""").put("token", UUID.randomUUID().toString())
        // The returned cookie is what the API and repository calls take as the logged-in user.
        return StandIn.admin("quark/accounts", body).getString("cookie")
    }

    private fun download(url: String, name: String, headers: Map<String, String>): File {
        // Enqueues the URL with the given request headers into a freshly reset folder, waits for
        // the download and returns the saved file.
        val id = runBlocking { TestDownloads.manager.enqueue(url, name, headers, saveDir = TestDownloads.reset()) }
        return File(TestDownloads.await(id, 3).savePath)
    }

    @Test
    fun `cookie login shows the nickname, a second account is saved beside the primary, switch and back, session cookie renewed and stored, logout`() = runBlocking {
        // Clears saved Quark accounts so the primary and switch checks start with none.
        db.quarkAccountDao().clear()
        val first = account("夸克用户甲")
        val second = account("夸克用户乙")
        // A cookie the server does not accept returns false and saves nothing.
        assertFalse(accounts.saveQuarkAccount("__pus=wrong"))
        assertTrue(accounts.saveQuarkAccount(first))
        assertEquals("夸克用户甲", accounts.getAccount()?.nickname)
        // With addNewAccount, the second login is stored beside the first, which stays primary.
        assertTrue(accounts.saveQuarkAccount(second, addNewAccount = true))
        assertEquals("夸克用户甲", accounts.getAccount()?.nickname)
        val directory = AccountDirectory(db)
        // Setting the primary through AccountDirectory changes which account the repository
        // reports; switching back restores the first.
        directory.setPrimary("quark", directory.list("quark").single { it.nickname == "夸克用户乙" }.id)
        assertEquals("夸克用户乙", accounts.getAccount()?.nickname)
        directory.setPrimary("quark", directory.list("quark").single { it.nickname == "夸克用户甲" }.id)
        // The session cookie the server set at login is kept; when the server renews it, the fresh cookie is stored.
        val stored = accounts.getActiveCookie()!!
        // The stored cookie is the login cookie followed by the __puus session cookie.
        assertTrue(stored.startsWith("$first; __puus="))
        // The renew call takes the part of the login cookie after its first =.
        StandIn.admin("quark/renew", JSONObject().put("token", first.substringAfter("=")))
        val fresh = accounts.getFreshCookie()!!
        assertNotEquals(stored, fresh)
        assertEquals(fresh, accounts.getActiveCookie())
        // currentCookie maps the previously stored cookie to the renewed one.
        assertEquals(api.currentCookie(stored), fresh)
        accounts.logout()
        // Logging out the primary leaves the second account in its place.
        assertEquals("夸克用户乙", accounts.getAccount()?.nickname)
    }

    @Test
    fun `share link - wrong passcode, list, open folder, download via a cleaned temp folder, no-save, guest, save to drive`() = runBlocking {
        val owner = account("分享者", """{"资料/说明.txt":1500,"资料/图/a.png":3000}""")
        val me = account("转存者")
        // The owner's root holds the single folder 资料, built from the two seeded paths.
        val folder = api.listAll("0", owner).single()
        val text = api.createShare(listOf(folder.fid), "资料", "k3x9", owner)
        // The share text starts with the link, so the part before the first space is the bare link
        // without its code.
        val link = text.substringBefore(" ")
        assertEquals("提取码错误", resolve.createSession(link, "0000", me).exceptionOrNull()?.message)
        // Given the full text and no code, the session is created with the code that the text
        // carries.
        val session = resolve.createSession(text, null, me).getOrThrow()
        assertEquals("资料", resolve.listFiles(session, "0", me).getOrThrow().single().fname)
        val inside = resolve.listFiles(session, folder.fid, me).getOrThrow()
        // The folder lists its subfolder 图 before the file 说明.txt, so inside[1] is the 1500-byte
        // file.
        assertEquals(listOf("图", "说明.txt"), inside.map { it.fname })
        val file = inside[1]

        // Without noSave, the file is first saved into a temporary folder in me's drive, reported
        // as cleanupDirFid. The caller removes that folder after downloading.
        val saved = resolve.getDownloadLink(session, file, me).getOrThrow()
        // downloadHeaders supplies the headers the link needs, and the downloaded file has the
        // seeded 1500 bytes.
        assertEquals(1500, download(saved.downloadUrl, "a.txt", resolve.downloadHeaders(saved, me)).length())
        assertTrue(api.listAll("0", me).any { it.fid == saved.cleanupDirFid })
        resolve.cleanupTempDir(saved.cleanupDirFid!!, me)
        assertTrue(api.listAll("0", me).isEmpty())

        val noSave = resolve.getDownloadLink(session, file, me, noSave = true).getOrThrow()
        // With noSave, the link comes without a temporary folder and me's root stays empty.
        assertEquals(null, noSave.cleanupDirFid)
        assertTrue(api.listAll("0", me).isEmpty())
        // Guest: the first call gets a device session (pugs) and the retry uses it.
        val guest = resolve.getDownloadLink(session, file, "").getOrThrow()
        assertTrue(Regex("https://dl-guest-[a-z0-9-]+\\.drive\\.quark\\.cn/.*").matches(guest.downloadUrl))
        assertEquals(1500, download(guest.downloadUrl, "g.txt", resolve.downloadHeaders(guest, "")).length())

        // Saving the folder 图 copies it, with its contents, into me's root, which the earlier
        // cleanup left empty.
        resolve.saveToDrive(session, listOf(inside[0]), me).getOrThrow()
        assertEquals(listOf("图"), api.listAll("0", me).map { it.fname })
        assertEquals(listOf("a.png"), api.listAll(api.listAll("0", me).single().fid, me).map { it.fname })
    }

    @Test
    fun `listings past one page are read page by page, own drive and share`() = runBlocking {
        // Builds a JSON object of PAGE_SIZE + 5 one-byte files under 多, more than one page holds.
        val files = (1..QuarkApi.PAGE_SIZE + 5).joinToString(",", "{", "}") { "\"多/f$it.txt\":1" }
        val owner = account("多文件", files)
        val dir = api.listAll("0", owner).single()
        assertEquals(QuarkApi.PAGE_SIZE + 5, api.listAll(dir.fid, owner).size)
        // The share is opened and listed with an empty cookie, so paging is also checked without a
        // login.
        val session = resolve.createSession(api.createShare(listOf(dir.fid), "多", null, owner), null, "").getOrThrow()
        assertEquals(QuarkApi.PAGE_SIZE + 5, resolve.listFiles(session, dir.fid, "").getOrThrow().size)
    }

    @Test
    fun `expired login gives the login message and its code`() = runBlocking {
        val cookie = account("过期")
        val token = cookie.substringAfter("=")
        // Expiring the token makes the next call with this cookie fail as a logged-out session.
        StandIn.admin("quark/expire", JSONObject().put("token", token))
        val error = runCatching { api.listAll("0", cookie) }.exceptionOrNull()
        assertEquals("登录已失效，请重新登录", error?.message)
        // The cast itself fails the test if the error is not a QuarkApiException.
        assertEquals(QuarkApi.CODE_LOGIN_REQUIRED, (error as com.eldeza.app.data.network.QuarkApiException).code)
    }

    @Test
    fun `UC drive - the same calls on the UC hosts, and its file page`() = runBlocking {
        // Clears saved UC accounts so getAccount reflects only this login and the later logout.
        db.ucAccountDao().clear()
        val ucApi = UCApi()
        // drive = uc places the account and its files on the UC side.
        val cookie = account("UC用户", """{"视频/v.mp4":2048}""", drive = "uc")
        val repo = UCAccountRepository(db.ucAccountDao(), ucApi)
        assertTrue(repo.saveUCAccount(cookie))
        assertEquals("UC用户", repo.getAccount()?.nickname)
        assertNotEquals(null, ucApi.getQuota(cookie))
        val dir = ucApi.listAll("0", cookie).single()
        val text = ucApi.createShare(listOf(dir.fid), "视频", null, cookie)
        // UC shares use the drive.uc.cn link form.
        assertTrue(text.startsWith("https://drive.uc.cn/s/"))
        val uc = UCResolveRepository(ucApi)
        val session = uc.createSession(text, null, cookie).getOrThrow()
        assertEquals(listOf("v.mp4"), uc.listFiles(session, dir.fid, cookie).getOrThrow().map { it.fname })
        // The UC file page lists the primary account's drive.
        val page = UCCoudViewModel(ucApi, { repo.getActiveCookie() }, TestDownloads.manager)
        page.loadRoot()
        // loadRoot finishes asynchronously, so the test polls until the state is Loaded and lists
        // only 视频.
        TestDownloads.until { (page.uiState as? UCCloudUiState.Loaded)?.files?.map { it.fname } == listOf("视频") }
        repo.logoutUC()
        // Logging out the only UC account leaves none.
        assertEquals(null, repo.getAccount())
    }
}
