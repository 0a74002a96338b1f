package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.StandIn
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.TestDownloads
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.data.network.GitHubTokenStore
import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.BaiduResolveRepository
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.C139ResolveRepository
import com.eldeza.app.data.repository.GuangYaAccountRepository
import com.eldeza.app.data.repository.GuangYaResolveRepository
import com.eldeza.app.data.repository.ILanzouAccountRepository
import com.eldeza.app.data.repository.ILanzouResolveRepository
import com.eldeza.app.data.repository.LanzouAccountRepository
import com.eldeza.app.data.repository.LanzouResolveRepository
import com.eldeza.app.data.repository.Pan115AccountRepository
import com.eldeza.app.data.repository.Pan115ResolveRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.QuarkResolveRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.UCResolveRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.data.repository.XunleiResolveRepository
import com.eldeza.app.ui.resolve.runWithBaiduLimitCheck
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Resolve tab through ResolveViewModel built the way the main screen builds it, against the stand-in. */
class ResolveTabTest {
    private val db = AppDatabase.get()
    private val quarkApi = QuarkApi()
    private val quarkAccounts = QuarkAccountRepository(db.quarkAccountDao(), quarkApi)
    /**
     * An unauthorized GitHub response clears the stored token, which the token test relies on when
     * a wrong token leaves hasToken false.
     */
    private val githubApi = GitHubApi(tokenStore = { GitHubTokenStore.get() }).apply { onUnauthorized = { GitHubTokenStore.clear() } }

    private val vm: ResolveViewModel = run {
        val xunleiApi = XunleiApi(); val baiduApi = BaiduApi(); val c139Api = C139Api(); val pan123Api = Pan123Api()
        val pan115Api = Pan115Api(); val guangyaApi = GuangYaApi(); val ilanzouApi = ILanzouApi(); val lanzouApi = LanzouApi(); val ucApi = UCApi()
        // The Xunlei, 123pan, GuangYa and iLanzou resolve repositories below take lambdas or the
        // account repository itself, so they read whichever account is stored at call time.
        val xunlei = XunleiAccountRepository(db.xunleiAccountDao(), xunleiApi)
        val pan123 = Pan123AccountRepository(db.pan123AccountDao(), pan123Api)
        val guangya = GuangYaAccountRepository(db.guangyaAccountDao(), guangyaApi)
        val ilanzou = ILanzouAccountRepository(db.ilanzouAccountDao(), ilanzouApi)
        // The last two factory lambdas give a fixed "test" value and read the Quark no-save
        // download setting from the test settings.
        ResolveViewModel.Factory(
            quarkAccounts, QuarkResolveRepository(quarkApi),
            UCAccountRepository(db.ucAccountDao(), ucApi), UCResolveRepository(ucApi),
            xunlei, XunleiResolveRepository(xunleiApi, { xunlei.getAccessToken() }, { xunlei.getCaptchaToken() }, { xunlei.getUserId() }, { xunlei.refreshAccessToken(xunleiApi) }),
            BaiduAccountRepository(db.baiduAccountDao(), baiduApi), BaiduResolveRepository(baiduApi),
            C139AccountRepository(db.c139AccountDao()), C139ResolveRepository(c139Api),
            pan123, Pan123ResolveRepository(pan123Api, { pan123.getAccessToken() }),
            Pan115AccountRepository(db.pan115AccountDao(), pan115Api), Pan115ResolveRepository(pan115Api),
            guangya, GuangYaResolveRepository(guangyaApi, { guangya.getAccessToken() }),
            ilanzou, ILanzouResolveRepository(ilanzouApi, ilanzou),
            LanzouAccountRepository(db.lanzouAccountDao(), lanzouApi), LanzouResolveRepository(lanzouApi),
            TestDownloads.manager, db.bookmarkDao(), db.linkHistoryDao(), githubApi, { "test" }, { TestDownloads.settings.getQuarkNoSaveDownload() },
        ).create(ResolveViewModel::class, CreationExtras.Empty)
    }

    /**
     * Waits until the state leaves Loading, so callers see a settled state such as a Detail
     * listing or an Error.
     */
    private fun settle(): ResolveUiState {
        TestDownloads.until { vm.uiState !is ResolveUiState.Loading }
        return vm.uiState
    }

    private fun listing() = (settle() as ResolveUiState.Detail).files
    /**
     * Failing with the names that are present shows at once which entry was expected but missing.
     */
    private fun file(name: String) = listing().let { l -> l.singleOrNull { it.fname == name } ?: error("$name not in ${l.map { it.fname }}") }

    /**
     * Polls until the file reaches the expected length, so a file that is still partly written
     * does not pass.
     */
    private fun downloaded(dir: String, path: String, size: Long) = TestDownloads.until { File(dir, path).length() == size }

    @Test
    fun `a share link lists, opens folders, goes back, downloads files and a folder, saves to the own drive, and is remembered`() = runBlocking {
        fun account(nick: String, files: String = "{}") = StandIn.admin("quark/accounts",
            JSONObject("""{"drive":"quark","nickname":"$nick","files":$files}""").put("token", UUID.randomUUID().toString())).getString("cookie")
        val owner = account("分享者", """{"资料/说明.txt":1500,"资料/图/a.png":3000}""")
        val me = account("解析者")
        db.quarkAccountDao().clear()
        assertTrue(quarkAccounts.saveQuarkAccount(me))
        // The owner shares its single root folder with code k3x9. The returned text holds the
        // link, a space and the code.
        val text = quarkApi.createShare(listOf(quarkApi.listAll("0", owner).single().fid), "资料", "k3x9", owner)
        val dir = TestDownloads.reset()
        TestDownloads.settings.setDownloadDirUri(dir)

        // The link alone with a wrong code gives the code error. The whole text with a null code
        // lets the code be read from the text.
        vm.startResolve(text.substringBefore(" "), "0000")
        assertEquals(ResolveUiState.Error("提取码错误"), settle())
        vm.startResolve(text, null)
        assertEquals(listOf("资料"), listing().map { it.fname })
        // An account is saved, so the resolver does not run as a guest.
        assertEquals(SharePlatform.QUARK to false, vm.sharePlatform to vm.isGuest)
        vm.openFolder(file("资料"))
        assertEquals(listOf("图", "说明.txt"), listing().map { it.fname })
        vm.openFolder(file("图"))
        // Opening 资料 and then 图 gives two crumbs, and level 1 keeps only 资料.
        assertEquals(listOf("资料", "图"), settle().let { vm.pathNames })
        vm.navigateToLevel(1)
        assertEquals(listOf("资料"), settle().let { vm.pathNames })

        // A single file link starts a download, and its flag is consumed so the next check starts
        // clear. A folder chosen in multi-select downloads into a subfolder of the same name.
        vm.fetchDownloadLink(file("说明.txt"))
        TestDownloads.until { vm.downloadStarted }
        vm.consumeDownloadStarted()
        downloaded(dir, "说明.txt", 1500)
        vm.enterMultiSelect(file("图"))
        vm.downloadSelected()
        downloaded(dir, "图/a.png", 3000)

        // Saving copies the file into the logged-in drive's root, which is polled through the API.
        vm.requestSave(file("说明.txt"))
        TestDownloads.until { runBlocking { quarkApi.listAll("0", me) }.any { it.fname == "说明.txt" } }

        // Resolving recorded the full share text in the link history under QUARK.
        val history = db.linkHistoryDao().observeAll().first()
        assertEquals(text, history.first { it.platform == "QUARK" }.url)
        vm.saveCurrentToBookmark(vm.currentLink, "资料合集", "文档")
        val bookmarks = BookmarkViewModel.Factory(db.bookmarkDao()).create(BookmarkViewModel::class, CreationExtras.Empty)
        TestDownloads.until { bookmarks.bookmarks.value.any { it.title == "资料合集" } }
        val saved = bookmarks.bookmarks.value.single { it.title == "资料合集" }
        // The bookmark keeps the full text as its link and the code k3x9 as its password.
        assertEquals(Triple(text, "k3x9", "文档"), Triple(saved.link, saved.pwd, saved.category))
        bookmarks.delete(saved)
        TestDownloads.until { bookmarks.bookmarks.value.none { it.title == "资料合集" } }

        // Text with no link ends in an error whose message starts with the unrecognised-link
        // prefix.
        vm.startResolve("随便一段文字", null)
        assertTrue((settle() as ResolveUiState.Error).message.startsWith("无法识别的链接"))
    }

    @Test
    fun `a GitHub repository lists its tree with commit dates and README, downloads a file through the mirror and a release asset, opens tree and blob links at their path, token set, checked, cleared`() = runBlocking {
        // Seeds a repository with default branch dev, a parent, a README, two dated files and two
        // releases, of which only v2 has an asset.
        StandIn.admin("github/repos", JSONObject("""{"owner":"yunx-t","name":"tools","branch":"dev","parent":"up/tools","readme":"# Tools",
            "files":{"src/main.c":{"text":"int main(){}","date":"2024-03-01T00:00:00Z"},"LICENSE":{"size":2048,"date":"2024-02-01T00:00:00Z"}},
            "releases":[{"tag":"v2","assets":[{"name":"tools.zip","size":4096}]},{"tag":"v1","assets":[]}]}"""))
        val dir = TestDownloads.reset()
        TestDownloads.settings.setDownloadDirUri(dir)
        // The repository link is found inside the surrounding text. The listing puts a Releases
        // entry before the folder src and the file LICENSE.
        vm.startResolve("看看 https://github.com/yunx-t/tools", null)
        assertEquals(listOf("Releases", "src", "LICENSE"), listing().map { it.fname })
        assertEquals(Triple("# Tools", "up/tools", "dev"), Triple(vm.githubReadme, vm.githubParentFullName, vm.githubDefaultBranch))
        // Dates are shown through BaiduApi.TIME_FORMAT, so the expected LICENSE date is formatted
        // the same way.
        val licenseDate = BaiduApi.TIME_FORMAT.format(java.time.Instant.parse("2024-02-01T00:00:00Z"))
        // Every listing shows the dates, also when all of them come from the cache (opened again, gone back to).
        fun dated() = TestDownloads.until(10) { (vm.uiState as? ResolveUiState.Detail)?.files?.any { it.fname == "LICENSE" && it.createTime == licenseDate } == true }
        dated()

        // With a fastest mirror set, the raw file URL on branch dev is prefixed by the mirror, as
        // the recorded task URL shows. Setting it back to null keeps the setting from reaching
        // later steps.
        TestDownloads.settings.githubMirrorFastest = "https://gh-mirror.example/"
        vm.fetchDownloadLink(file("LICENSE"))
        downloaded(dir, "LICENSE", 2048)
        TestDownloads.settings.githubMirrorFastest = null
        assertTrue(TestDownloads.manager.tasks.first().any { it.url == "https://gh-mirror.example/https://raw.githubusercontent.com/yunx-t/tools/dev/LICENSE" })

        vm.openFolder(file("Releases"))
        // Releases are listed newest first, and v2 carries the latest badge, keyed by its fid.
        assertEquals(listOf("v2", "v1"), listing().map { it.fname })
        assertEquals("最新", vm.githubBadges[file("v2").fid])
        vm.openFolder(file("v2"))
        vm.fetchDownloadLink(file("tools.zip"))
        downloaded(dir, "tools.zip", 4096)
        // A tree link opens at its path, with the one crumb src. Going back restores the previous
        // listing, which must still show dates.
        vm.startResolve("https://github.com/yunx-t/tools/tree/dev/src", null)
        assertEquals(listOf("main.c") to listOf("src"), listing().map { it.fname } to vm.pathNames)
        vm.goBack()
        dated()
        // A blob link lists just that file.
        vm.startResolve("https://github.com/yunx-t/tools/blob/dev/LICENSE", null)
        assertEquals(listOf("LICENSE"), listing().map { it.fname })
        dated()

        StandIn.admin("github/tokens", JSONObject("""{"token":"ghp_standin_1","login":"yunx-t"}"""))
        GitHubTokenStore.setToken("ghp_standin_1")
        // A known token checks as valid. A wrong one fails and, through onUnauthorized, is cleared
        // from the store.
        assertTrue(vm.checkGitHubTokenStatus(githubApi))
        GitHubTokenStore.setToken("ghp_wrong")
        assertFalse(vm.checkGitHubTokenStatus(githubApi))
        assertFalse(GitHubTokenStore.hasToken())
    }

    @Test
    fun `the Baidu limit hint holds large files and folders of a Baidu share until confirmed, once`() = runBlocking {
        // Registers a Baidu account holding the given paths and sizes, and returns its BDUSS
        // cookie.
        fun account(files: List<Pair<String, Long>>) = "BDUSS=t-${UUID.randomUUID()}".also { cookie ->
            StandIn.admin("baidu/accounts", JSONObject().put("cookie", cookie).put("name", "百度")
                .put("files", JSONArray(files.map { JSONObject().put("path", it.first).put("size", it.second) })))
        }
        // 60L shl 20 is 62914560 bytes, or 60 MiB. small.txt is 100 bytes.
        val owner = account(listOf("/大/big.iso" to (60L shl 20), "/大/small.txt" to 100L))
        db.baiduAccountDao().clear()
        assertTrue(BaiduAccountRepository(db.baiduAccountDao(), BaiduApi()).saveBaiduAccount(account(emptyList())))
        // The owner shares the folder /大 with code b1g1. The resolver runs under a second, empty
        // account.
        val link = StandIn.admin("baidu/shares", JSONObject().put("cookie", owner).put("paths", JSONArray(listOf("/大"))).put("pwd", "b1g1")).getString("link")
        vm.startResolve(link, "b1g1")
        val dismissed = mutableStateOf(false)
        val pending = mutableStateOf<(() -> Unit)?>(null)
        val show = mutableStateOf(false)
        var ran = 0
        // A folder of the share holds the action back and sets show, so ran stays 0.
        runWithBaiduLimitCheck(vm, dismissed, pending, show, file("大")) { ran++ }
        assertEquals(0 to true, ran to show.value)
        vm.openFolder(file("大"))
        // A 100-byte file passes without the hint, so ran becomes 1.
        runWithBaiduLimitCheck(vm, dismissed, pending, show, file("small.txt")) { ran++ }
        assertEquals(1, ran)
        // Once the hint is marked dismissed, even the large file runs at once, and ran becomes 2.
        dismissed.value = true
        runWithBaiduLimitCheck(vm, dismissed, pending, show, file("big.iso")) { ran++ }
        assertEquals(2, ran)
    }

    @Test
    fun `a GitHub file link fetched while a share is open leaves the share browsable`() = runBlocking {
        // Seeds a repository with one 64-byte file. Its raw URL is resolved below while a Quark
        // share listing is open.
        StandIn.admin("github/repos", JSONObject("""{"owner":"yunx-t","name":"notes","files":{"a.txt":{"size":64}}}"""))
        fun account(nick: String, files: String = "{}") = StandIn.admin("quark/accounts",
            JSONObject("""{"drive":"quark","nickname":"$nick","files":$files}""").put("token", UUID.randomUUID().toString())).getString("cookie")
        val owner = account("分享者", """{"册/一.txt":100}""")
        db.quarkAccountDao().clear()
        assertTrue(quarkAccounts.saveQuarkAccount(account("解析者")))
        val text = quarkApi.createShare(listOf(quarkApi.listAll("0", owner).single().fid), "册", "k3x9", owner)
        TestDownloads.settings.setDownloadDirUri(TestDownloads.reset())
        vm.startResolve(text, null)
        assertEquals(listOf("册"), listing().map { it.fname })
        // A raw file link starts a download directly, and the share listing stays in place, so its
        // folder still opens.
        vm.startResolve("https://raw.githubusercontent.com/yunx-t/notes/main/a.txt", null)
        TestDownloads.until { vm.downloadStarted }
        vm.consumeDownloadStarted()
        vm.openFolder(file("册"))
        assertEquals(listOf("一.txt"), listing().map { it.fname })
    }
}
