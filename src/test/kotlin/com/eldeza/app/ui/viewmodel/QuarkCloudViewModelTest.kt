package com.eldeza.app.ui.viewmodel

import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.QuarkResolveRepository
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Quark drive page's view models as the main screen builds them, against the stand-in. */
class QuarkCloudViewModelTest {
    private val api = QuarkApi()
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh account and token.
     */
    private val cookie = StandIn.admin(
        "quark/accounts",
        JSONObject("""{"nickname":"网盘主人","total":1000000,"files":{"资料/说明.txt":1500,"资料/图/a.png":3000,"b.bin":700,"归档/":0}}""")
            .put("token", UUID.randomUUID().toString()),
    ).getString("cookie")
    private val vm = QuarkCloudViewModel(api, { cookie }, TestDownloads.manager)

    /**
     * Checking isOperating as well keeps an earlier Loaded state from being read while a following
     * operation is still running.
     */
    private fun loaded(): QuarkCloudUiState.Loaded {
        TestDownloads.until { !vm.isOperating && vm.uiState is QuarkCloudUiState.Loaded }
        return vm.uiState as QuarkCloudUiState.Loaded
    }

    private fun named(name: String): ShareFile = loaded().files.single { it.fname == name }

    @Test
    fun `log in through the account view model, see the nickname, log out`() = runBlocking {
        // Clears stored accounts so the login starts from none and logout ends at null.
        AppDatabase.get().quarkAccountDao().clear()
        val accountVm = QuarkAccountViewModel(QuarkAccountRepository(AppDatabase.get().quarkAccountDao(), api))
        assertTrue(accountVm.saveQuarkAccount(cookie))
        withTimeout(10_000) {
            assertEquals("网盘主人", accountVm.quarkAccount.first { it != null }?.nickname)
            accountVm.logout()
            accountVm.quarkAccount.first { it == null }
        }
        Unit
    }

    @Test
    fun `browse - root, open a folder and a subfolder, crumb back to the root`() {
        vm.loadRoot()
        // The folders 归档 and 资料 come before the file b.bin.
        assertEquals(listOf("归档", "资料", "b.bin"), loaded().files.map { it.fname })
        vm.openFolder(named("资料"))
        vm.openFolder(named("图"))
        assertEquals(listOf("资料", "图"), loaded().pathNames)
        // Level 1 keeps the first crumb, 资料, whose listing has the folder 图 before 说明.txt. Level 0
        // is the root, with no crumbs.
        vm.navigateToLevel(1)
        assertEquals(listOf("图", "说明.txt"), loaded().files.map { it.fname })
        vm.navigateToLevel(0)
        assertEquals(emptyList<String>(), loaded().pathNames)
    }

    @Test
    fun `operations - create folder, rename, move, delete, share with passcode`() = runBlocking {
        vm.loadRoot()
        loaded()
        vm.createFolder("新建")
        vm.rename(named("b.bin"), "c.bin")
        loaded()
        vm.toggleSelect(named("c.bin"))
        vm.openMoveRoot()
        // The root holds four entries, but the move picker is expected to show 3: the folders 归档,
        // 新建 and 资料.
        TestDownloads.until { (vm.moveUiState as? QuarkCloudUiState.Loaded)?.files?.size == 3 }
        val moveLabel = follow { vm.moveDirName }
        vm.openMoveFolder((vm.moveUiState as QuarkCloudUiState.Loaded).files.single { it.fname == "新建" })
        TestDownloads.until { moveLabel() == "新建" && vm.moveUiState is QuarkCloudUiState.Loaded }
        vm.moveSelectedHere()
        // c.bin has left the root for 新建.
        assertEquals(listOf("归档", "新建", "资料"), loaded().files.map { it.fname })
        vm.toggleSelect(named("归档"))
        vm.deleteSelected()
        assertEquals(listOf("新建", "资料"), loaded().files.map { it.fname })
        vm.openFolder(named("新建"))
        assertEquals(listOf("c.bin"), loaded().files.map { it.fname })

        val text = vm.share(listOf(named("c.bin")))!!
        // Quark share text uses a full-width colon before the 4-character code, unlike the 123pan
        // text.
        val (link, passcode) = Regex("(\\S+) 提取码：(\\w{4})").find(text)!!.destructured
        // A separate QuarkApi resolves the share with the parsed code and lists its single file.
        val resolve = QuarkResolveRepository(QuarkApi())
        val session = resolve.createSession(link, passcode, "").getOrThrow()
        assertEquals(listOf("c.bin"), resolve.listFiles(session, "0", "").getOrThrow().map { it.fname })
    }

    @Test
    fun `download one file, then a selection with a folder inside, into the download folder`() {
        val dir = TestDownloads.reset()
        TestDownloads.settings.setDownloadDirUri(dir)
        vm.loadRoot()
        vm.download(listOf(named("b.bin")))
        vm.toggleSelect(named("资料"))
        vm.toggleSelect(named("b.bin"))
        vm.downloadSelected(File(dir, "to").path)
        // The single download lands at the top of the download folder, while the selection keeps
        // its folder tree under to.
        val expected = mapOf("b.bin" to 700L, "to/b.bin" to 700L, "to/资料/说明.txt" to 1500L, "to/资料/图/a.png" to 3000L)
        TestDownloads.until {
            expected.all { (path, size) -> File(dir, path).let { it.isFile && it.length() == size } }
        }
    }

    @Test
    fun `quota on the drive card, and an expired login shows the login message`() = runBlocking {
        val quota = DriveQuotaViewModel(mapOf("quark" to { api.getQuota(cookie) }))
        quota.loadAll()
        withTimeout(10_000) { quota.quarkQuota.first { it != null } }
        // Used bytes are 5200 = 1500 + 3000 + 700, from the three files.
        assertEquals(1000000L to 5200L, quota.quarkQuota.value!!.let { it.totalBytes to it.usedBytes })

        // The token is the cookie value after the equals sign. Expiring it turns the next load
        // into an Error with the relogin message.
        StandIn.admin("quark/expire", JSONObject().put("token", cookie.substringAfter("=")))
        vm.loadRoot()
        TestDownloads.until { vm.uiState is QuarkCloudUiState.Error }
        assertEquals(QuarkCloudUiState.Error("登录已失效，请重新登录"), vm.uiState)
    }
}
