package com.eldeza.app.orb

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.GitHubApi
import com.eldeza.app.data.network.GuangYaApi
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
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
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import org.json.JSONArray
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient

class OrbCore(
  val content: File,
  private val db: AppDatabase,
  private val manager: DownloadManager,
) {
  private val resumeFile = File(content, "active-downloads.json")
  /**
   * The set is concurrent because completion handlers may remove jobs from other threads.
   */
  private val localOperationJobs = ConcurrentHashMap.newKeySet<Job>()
  /**
   * A snapshot list lets Compose recompose when items change.
   */
  private val items: SnapshotStateList<OrbItem> = mutableStateListOf()
  private fun apiClient(): OkHttpClient = HttpClients.apiClient()
  private fun downloadClient(): OkHttpClient = HttpClients.downloadClient()
  private fun openInBrowser(uri: URI) = Desktop.getDesktop().browse(uri)

  internal fun newResolveModel(prepared: OrbPrepared.Share? = null): ResolveViewModel {
    // The share's accept callback runs before any API or repository is built, so it fires even if
    // construction below later throws.
    prepared?.onAccept?.invoke()
    val quarkApi = QuarkApi()
    val ucApi = UCApi()
    val xunleiApi = XunleiApi()
    val baiduApi = BaiduApi()
    val c139Api = C139Api()
    val pan123Api = Pan123Api()
    val pan115Api = Pan115Api()
    val guangyaApi = GuangYaApi()
    val ilanzouApi = ILanzouApi()
    val lanzouApi = LanzouApi()
    val quarkAccounts = QuarkAccountRepository(db.quarkAccountDao(), quarkApi)
    val ucAccounts = UCAccountRepository(db.ucAccountDao(), ucApi)
    val xunleiAccounts = XunleiAccountRepository(db.xunleiAccountDao(), xunleiApi)
    val baiduAccounts = BaiduAccountRepository(db.baiduAccountDao(), baiduApi)
    val c139Accounts = C139AccountRepository(db.c139AccountDao())
    val pan123Accounts = Pan123AccountRepository(db.pan123AccountDao(), pan123Api)
    val pan115Accounts = Pan115AccountRepository(db.pan115AccountDao(), pan115Api)
    val guangyaAccounts = GuangYaAccountRepository(db.guangyaAccountDao(), guangyaApi)
    val ilanzouAccounts = ILanzouAccountRepository(db.ilanzouAccountDao(), ilanzouApi)
    val lanzouAccounts = LanzouAccountRepository(db.lanzouAccountDao(), lanzouApi)
    // Both Xunlei hooks must be set before the resolve repository uses the API. They call back
    // into the account repository, so token and captcha refreshes update stored accounts.
    xunleiApi.refreshTokenProvider = { refreshToken -> xunleiAccounts.refreshToken(refreshToken, xunleiApi) }
    xunleiApi.webCaptchaRefresher = { action, url -> xunleiAccounts.refreshWebCaptcha(action, url) }
    // A prepared repository is reused only when its type matches this slot. Any other slot gets a
    // fresh instance, so one share reuses at most one repository.
    val quark = prepared?.repository as? QuarkResolveRepository ?: QuarkResolveRepository(quarkApi)
    val uc = prepared?.repository as? UCResolveRepository ?: UCResolveRepository(ucApi)
    // Xunlei is always built fresh, never taken from a prepared share. The lambdas read the active
    // account and tokens at call time, not once here.
    val xunlei = XunleiResolveRepository(
      xunleiApi,
      { xunleiAccounts.accessToken() },
      { xunleiAccounts.captchaToken() },
      { xunleiAccounts.getUserId() },
      { xunleiAccounts.refreshSession(xunleiApi) },
    )
    val baidu = prepared?.repository as? BaiduResolveRepository ?: BaiduResolveRepository(baiduApi)
    val c139 = prepared?.repository as? C139ResolveRepository ?: C139ResolveRepository(c139Api)
    val pan123 = prepared?.repository as? Pan123ResolveRepository
      ?: Pan123ResolveRepository(pan123Api, { pan123Accounts.accessToken() })
    val pan115 = prepared?.repository as? Pan115ResolveRepository ?: Pan115ResolveRepository(pan115Api)
    // GuangYa is also always fresh. Its token is fetched per call from the account repository.
    val guangya = GuangYaResolveRepository(guangyaApi, { guangyaAccounts.accessToken() })
    val ilanzouStorefront = prepared?.repository as? ILanzouResolveRepository
      ?: ILanzouResolveRepository(ilanzouApi, ilanzouAccounts)
    val lanzouStorefront = prepared?.repository as? LanzouResolveRepository
      ?: LanzouResolveRepository(lanzouApi)
    // Arguments are positional, so their order must match the ResolveViewModel constructor
    // exactly.
    return ResolveViewModel(
      quarkAccounts, quark, ucAccounts, uc, xunleiAccounts, xunlei, baiduAccounts, baidu, c139Accounts, c139,
      pan123Accounts, pan123, pan115Accounts, pan115, guangyaAccounts, guangya, ilanzouAccounts, ilanzouStorefront,
      lanzouAccounts, lanzouStorefront, manager,
      db.bookmarkDao(), db.linkHistoryDao(), GitHubApi(), { "" },
    )
  }

  companion object {
    private fun defaultSlots(): Int {
      return 2
    }

    private fun retryLimit(): Int {
      return 2
    }

    private fun concurrencyFor(path: String): Int {
      return 2
    }

    private fun contentPath(core: OrbCore): String {
      return core.content.absolutePath
    }

    private fun itemSummary(item: OrbItem): String {
      return item.id +
          item.status +
          item.title +
          item.paths +
          item.taskIds +
          item.favorite +
          item.mediaInfo.fingerprint +
          item.downloadMs +
          item.selectionRecipe +
          item.derivedKind
    }

    // Saves the ids of items that are still being fetched, detected or queued so they can be resumed.
    private fun persistActiveItemIds(core: OrbCore) {
      // Status text must match these literals exactly. An item in any other state is left out, and
      // with none active the file holds "[]".
      val active = core.items.filter { it.status in listOf("获取中", "识别中", "排队中") }.map { it.id }
      // writeText replaces the whole file each time, so ids no longer active drop out on the next
      // save.
      core.resumeFile.writeText(JSONArray(active).toString())
    }

    private fun routeFolder(
      core: OrbCore,
      mediaKind: String,
      rootTitle: String,
    ): String {
      return OrbDownloadFolders.route(core.content, mediaKind, rootTitle)
    }

    private fun removeJobOnComplete(
      core: OrbCore,
      job: Job,
      cause: Throwable?,
    ) {
      // The job is removed whether it finished, failed or was cancelled, since the cause is
      // ignored.
      core.localOperationJobs.remove(job)
    }

    private fun partName(part: OrbPart): String {
      return part.name
    }
  }
}
