/*
 * Runs the in-app login for an item's source and then resumes fetching it. login works out the
 * share, video or worker-site target from the requested platform or the item URL, picks the cookie
 * domains and the start page, and opens either an embedded JCEF window or the native browser
 * client. sourceLoginFlow begin and end keep one window per login key. saveCapture checks and
 * stores the captured cookies and storage, and for worker sites and three video platforms passes
 * the cookies to an external worker process. finishLogin then updates account states and resumes
 * this item and every item waiting on the same key, through resumeAfterLogin.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.SourceProtection
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.ui.jcef.JcefHolder
import java.awt.BorderLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.cef.browser.CefBrowser
import org.json.JSONArray
import org.json.JSONObject

/** Opens the matching site login page in-app and retries after a saved login. */
fun OrbCore.login(
    item: OrbItem,
    autoCheck: Boolean = false,
    accountPlatform: String? = null,
    resume: Boolean = true,
) {
    // The share:BAIDU platform, or a URL that SourceProtection flags, goes to openOfficial
    // instead; the flag passed tells it whether that platform was asked for explicitly.
    if (accountPlatform == "share:BAIDU" || SourceProtection.isBaidu(item.url)) {
        openOfficial(item, accountPlatform == "share:BAIDU")
        return
    }
    SourceProtection.current.check(item.url)
    // rememberLogins counts as true when the setting is absent; when it is false, no window opens
    // and the item only gets an explanatory detail.
    if (!settings.optBoolean("rememberLogins", true)) {
        item.detail = "先在设置中允许保存来源登录，再打开登录窗口"
        message = item.detail
        return
    }
    // An explicit accountPlatform wins; otherwise the first account target matching the item URL
    // is used, and null leaves only the URL parsers below.
    val requestedPlatform = accountPlatform ?: orbAccountTargets.firstOrNull { target ->
        orbAccountMatches(target.platform, item.url)
    }?.platform
    // A video: prefix selects the enum by name, and valueOf throws for an unknown suffix;
    // otherwise the URL parser decides, so even a share: request can yield a video platform.
    val video = requestedPlatform?.takeIf { it.startsWith("video:") }
        ?.removePrefix("video:")?.let(VideoPlatform::valueOf)
        ?: VideoLinkParser.parse(item.url)?.platform
    val share = requestedPlatform?.takeIf { it.startsWith("share:") }
        ?.removePrefix("share:")?.let(SharePlatform::valueOf)
        ?: ShareLinkParser.parse(item.url)?.platform
    // These two share platforms stop here with a message instead of a login window.
    if (share in listOf(SharePlatform.GUANGYA, SharePlatform.ILANZOU)) {
        item.detail = "此来源的公开分享可先免登录获取，受限分享暂未提供网页登录"
        message = item.detail
        return
    }
    val accountTarget = requestedPlatform?.let { requested ->
        orbAccountTargets.firstOrNull { target -> target.platform == requested }
    }
    // The account target's own URL supplies the host, so the login domain can differ from the item
    // URL's.
    val sourceUrl = accountTarget?.url ?: item.url
    val host = URI(sourceUrl).host
    // First is the cookie domain, second the worker site id.
    val site = requestedPlatform?.takeIf { it.startsWith("site:") }?.removePrefix("site:")
        ?.let { id -> host!!.removePrefix("www.") to id }
        ?: orbWorkerSite(item.url)?.let { id -> orbWorkerSiteDomains.getValue(id).first() to id }
    val defaultDomain = site?.first ?: host
    // Three share platforms use fixed cookie domains; the rest take the video platform's domain if
    // it is non-blank, else the default. For example, a video platform with a blank cookieDomain
    // on a worker site falls back to that site's first domain.
    val cookieDomain = when (share) {
        SharePlatform.QUARK -> "quark.cn"
        SharePlatform.UC -> "uc.cn"
        SharePlatform.BAIDU -> "baidu.com"
        else -> video?.cookieDomain?.takeIf(String::isNotBlank) ?: defaultDomain
    }
    // Worker sites without a share use every domain listed for the site id, or just cookieDomain
    // if none are listed; all other cases ask OrbLoginPolicy, which needs a non-null cookieDomain.
    val domains = if (share == null && site != null) {
        orbWorkerSiteDomains[site.second].orEmpty().ifEmpty { listOf(cookieDomain) }
    } else {
        OrbLoginPolicy.domains(share, cookieDomain!!)
    }
    // Share platforms have fixed start pages; otherwise a non-blank video login URL, then the
    // account target's URL, then https plus the cookie domain.
    val loginUrl = when (share) {
        SharePlatform.QUARK -> "https://pan.quark.cn"
        SharePlatform.UC -> "https://drive.uc.cn"
        SharePlatform.BAIDU -> "https://pan.baidu.com"
        SharePlatform.PAN123 -> "https://yun.123pan.cn"
        SharePlatform.C139 -> "https://yun.139.com/m/#/login"
        SharePlatform.XUNLEI -> "https://pan.xunlei.com/"
        SharePlatform.PAN115 -> "https://115.com/"
        SharePlatform.LANZOU -> "https://pc.woozooo.com/mydisk.php"
        else -> video?.loginUrl?.takeIf(String::isNotBlank) ?: accountTarget?.url
            ?: "https://$cookieDomain"
    }
    // Kept so later updates can tell whether another action on the item started meanwhile.
    val revision = item.actionRevision
    // Items with the same requested platform, or the same cookie domain when none is given, share
    // one window; begin refuses a second.
    val loginKey = requestedPlatform ?: cookieDomain
    if (!sourceLoginFlow.begin(loginKey!!, item)) {
        message = "此来源的登录窗口已打开，请先完成登录"
        return
    }
    item.sourceLoginPending = true
    scope.launch {
        // Set once the embedded window is shown; from then on the window's close handler ends the
        // login flow, so the finally block must not end it as well.
        var opened = false
        fun finish() {
            item.sourceLoginPending = false
            sourceLoginFlow.end(loginKey!!)
        }
        try {
            item.detail = "正在打开此来源的独立登录窗口"
            if (!OrbNativeBrowser.enabled) {
                withContext(Dispatchers.IO) { JcefHolder.app() }
                val app = JcefHolder.app()
                if (app == null) {
                    item.detail = "登录窗口暂时无法打开，请稍后重试"
                    return@launch
                }
                val client = app.createClient()!!
                // The reader keeps the browser and domain list so that cookies(domains) and
                // storage() can read the login later.
                val reader = OrbLoginReader(client)
                val browser = client.createBrowser(loginUrl, false, false)
                reader.page = browser to domains
                val frame = JFrame(
                    when (share) {
                        SharePlatform.PAN123 -> "Talnoro 卡布 · 123云盘登录"
                        SharePlatform.C139 -> "Talnoro 卡布 · 139云盘登录"
                        SharePlatform.PAN115 -> "Talnoro 卡布 · 115网盘登录"
                        else -> "Talnoro 卡布 · 完成来源登录"
                    }
                )
                val status = JLabel("在下方网站登录，然后点击完成。登录仅用于这一个来源。")
                val complete = JButton("完成登录，继续获取")
                frame.add(
                    JPanel(BorderLayout(12, 0)).apply {
                        add(status, BorderLayout.CENTER)
                        add(complete, BorderLayout.EAST)
                        border = BorderFactory.createEmptyBorder(10, 14, 10, 14)
                    },
                    BorderLayout.NORTH,
                )
                frame.add(browser.uiComponent, BorderLayout.CENTER)
                frame.setSize(1000, 720)
                frame.setLocationRelativeTo(null)
                // Disposing fires windowClosed below, which releases the browser resources.
                frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
                frame.addWindowListener(object : WindowAdapter() {
                    override fun windowClosed(event: WindowEvent) {
                        // Releases the reader, the browser and the client, and clears the pending
                        // flag; the detail is replaced only if it still holds the opening text, so
                        // a success message set by the button stays.
                        reader.close()
                        browser.close(true)
                        client.dispose()
                        item.sourceLoginPending = false
                        if (item.detail == "正在打开此来源的独立登录窗口") {
                            item.detail = "登录窗口已关闭，完成登录后才能继续获取"
                        }
                        if (item !in items) sourceLoginFlow.end(loginKey)
                        else sourceLoginFlow.end(loginKey)
                    }
                })
                // Disabled during the save so a second click cannot start a parallel save; it is
                // enabled again on failure.
                complete.addActionListener {
                    complete.isEnabled = false
                    scope.launch {
                        status.text = "正在保存登录…"
                        try {
                            // saveCapture throws when the login is missing or not accepted; the
                            // catch turns that into a retry hint and the window stays open.
                            saveCapture(
                                site,
                                share,
                                video,
                                this@login,
                                item,
                                reader.cookies(domains),
                                reader.storage(),
                            )
                            item.detail = "登录已保存，正在继续获取…"
                            finishLogin(this@login, requestedPlatform, loginKey, resume, item, revision, site)
                            status.text = "登录完成"
                            // A short pause shows the final status before dispose fires
                            // windowClosed.
                            delay(250)
                            frame.dispose()
                        } catch (_: Exception) {
                            complete.isEnabled = true
                            // cloudLogin is true for any share except BAIDU when a worker site is
                            // set; it only picks the wording of the hint.
                            val cloudLogin = share != null &&
                                (share != SharePlatform.BAIDU || site == null)
                            status.text = if (cloudLogin && share != null) {
                                "暂未提取到完整登录态，请完成网页验证后重试"
                            } else {
                                "未检测到登录状态，请完成网页验证后重试"
                            }
                        }
                    }
                }
                frame.isVisible = true
                opened = true
                // Polls in a separate coroutine and presses complete once a cookie appears.
                if (autoCheck) {
                    scope.launch { autoCheckLogin(frame, complete, browser, domains) }
                }
                return@launch
            }
            try {
                val client = OrbNativeBrowser.client
                // The native client runs its own window and calls save with each capture; a true
                // result is treated as a saved login.
                val saved = client.login(
                    url = loginUrl,
                    domains = domains,
                    title = when (share) {
                        SharePlatform.PAN123 -> "Talnoro 卡布 · 123云盘登录"
                        SharePlatform.C139 -> "Talnoro 卡布 · 139云盘登录"
                        SharePlatform.PAN115 -> "Talnoro 卡布 · 115网盘登录"
                        else -> "Talnoro 卡布 · 完成来源登录"
                    },
                    autoCheck = autoCheck,
                    save = { capture ->
                        saveCapture(site, share, video, this@login, item, capture.cookies, capture.stored)
                    },
                )
                if (saved) finishLogin(this@login, requestedPlatform, loginKey, resume, item, revision, site)
                else if (item.actionRevision == revision) item.detail = "登录窗口已关闭，可以随时重新打开"
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Messages are written only while the revision is unchanged, so they never
                // overwrite a newer action's state.
                if (item.actionRevision == revision) {
                    item.detail = "登录窗口暂时无法使用，请重试"
                    message = item.detail
                }
            }
        } finally {
            // Ends the flow for the native path and for every early exit; the embedded window ends
            // it when it closes.
            if (!opened) finish()
        }
    }
}

/**
 * Polls every two seconds for at most 120 rounds, about four minutes. It stops when the window is
 * no longer showing, or presses complete as the user would once the browser reports a cookie for
 * the domains.
 */
private suspend fun autoCheckLogin(
    frame: JFrame,
    complete: JButton,
    browser: CefBrowser,
    domains: List<String>,
) {
    repeat(120) {
        delay(2_000)
        if (!frame.isShowing) return
        if (browser.getCookieValue(domains) != null) {
            complete.doClick()
            return
        }
    }
}

/**
 * Builds one name=value pair; getString throws if either key is missing.
 */
private fun formatCookie(value: JSONObject): String = value.getString("name") + "=" + value.getString("value")

/**
 * Each rejection throws with a user-facing message, which the embedded window's button handler
 * turns into a retry hint.
 */
internal suspend fun saveCapture(
    site: Pair<String, String>?,
    share: SharePlatform?,
    video: VideoPlatform?,
    core: OrbCore,
    item: OrbItem,
    captured: Collection<JSONObject>,
    captureStorage: Map<String, String>,
) {
    // Either cookies or stored values must be present; require throws IllegalArgumentException
    // with the message.
    require(captured.isNotEmpty() || captureStorage.isNotEmpty()) {
        "还没有取得登录状态，请完成网页登录后再点一次"
    }
    // The youtube site id also needs a session that youtubeSession accepts in the cookies.
    require(site?.second != "youtube" || OrbSourceLoginFlow.youtubeSession(captured)) {
        "尚未取得 YouTube 登录状态，请先完成登录并回到 YouTube 页面"
    }
    // Cookies are joined into one header value, such as a=1; b=2; for C139, OrbLoginPolicy folds
    // the stored values into it.
    val cookie = captured.joinToString("; ", transform = ::formatCookie).let { value ->
        if (share == SharePlatform.C139) OrbLoginPolicy.c139Cookie(value, captureStorage) else value
    }
    val newAuth = captureStorage.isNotEmpty() || cookie.isNotBlank()
    // Shares save through saveOrbCloudLogin and video platforms through the repository, where a
    // non-null result counts as saved; worker sites count as saved here because the worker stores
    // their session below.
    val saved = withContext(Dispatchers.IO) {
        when {
            share != null -> saveOrbCloudLogin(core.db, share, cookie, captureStorage)
            video != null -> VideoAccountRepository(core.db.videoAccountDao()).save(video, cookie) != null
            else -> site != null
        }
    }
    require(saved) {
        if (share == SharePlatform.PAN123) "已读取123登录资料，但暂未通过云盘接口校验，请检查网络后重试"
        else "暂未取得此来源所需的完整登录资料，请完成网站验证后重试"
    }
    // For these two platforms a status file records whether an account row now exists in the
    // database.
    if (share == SharePlatform.PAN123 || share == SharePlatform.C139) {
        val persisted = withContext(Dispatchers.IO) {
            if (share == SharePlatform.PAN123) core.db.pan123AccountDao().getAccount() != null
            else core.db.c139AccountDao().getAccount() != null
        }
        File(AppContext.dataDir, "login-check-${share.name}.json").writeText(
            JSONObject()
                .put("captured", newAuth).put("saved", true).put("persisted", persisted)
                .put("serverValidated", true).toString()
        )
    }
    // The worker site id, or a fixed worker id for three video platforms; anything else has
    // nothing more to store.
    val requiredRaw = site?.second ?: when (video?.name) {
        "XHS" -> "xiaohongshu"
        "BILIBILI" -> "bilibili"
        "DOUYIN" -> "douyin"
        else -> null
    }
    if (requiredRaw == null) return
    // Hands the captured cookies to the worker, which stores the site session.
    withContext(Dispatchers.IO) {
        // The request file is named after the item id and deleted in finally whatever the outcome.
        val request = File(AppContext.dataDir, "requests/login-${item.id}.json")
        request.parentFile.mkdirs()
        try {
            request.writeText(
                JSONObject()
                    .put("action", "session")
                    .put("data", File(AppContext.dataDir, "extractor").absolutePath)
                    .put("site", requiredRaw)
                    .put("cookies", JSONArray(captured)).toString()
            )
            // Output is discarded and only the exit code matters; a run longer than 15 seconds is
            // killed and reported as a timeout.
            val process = ProcessBuilder(listOf(File(core.program, "worker/Acquire.exe").absolutePath, request.absolutePath))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw IllegalStateException("登录保存超时")
            }
            if (process.exitValue() != 0) throw IllegalStateException("登录未保存，请重试")
        } finally {
            request.delete()
        }
    }
}

/** Marks a source as ready and lets only this source's queue continue. */
internal fun finishLogin(
    core: OrbCore,
    category: String?,
    loginKey: String?,
    resume: Boolean,
    item: OrbItem,
    revision: Long,
    site: Pair<String, String>?,
) {
    core.invalidatePreparation()
    category?.let {
        // Worker-site logins are marked as saved and checked when fetching; other logins are
        // marked as logged in.
        core.accountStates[it] = if (site != null) "已保存，获取时验证" else "已登录"
    }
    core.refreshAccounts()
    // Waiting items are taken before any resume, so this key's queue is drained once; loginKey
    // must not be null.
    val waiting = core.sourceLoginFlow.takeWaiting(loginKey!!)
    if (resume) core.resumeAfterLogin(item, revision)
    // Other waiting items resume only if they are still listed, not cancelled or being removed,
    // and in the needs-handling status, each with the revision it waited with.
    waiting.forEach { (waitingItem, waitingRevision) ->
        if (
            waitingItem !== item &&
            waitingItem in core.items &&
            !waitingItem.cancelled &&
            !waitingItem.removalPending &&
            waitingItem.status == "需要处理"
        ) {
            core.resumeAfterLogin(waitingItem, waitingRevision)
        }
    }
}

/** Restarts the item after a source login once its previous round has stopped. */
fun OrbCore.resumeAfterLogin(
    item: OrbItem,
    revision: Long = item.actionRevision,
) {
    // A changed revision means a newer action has replaced this login.
    if (item.actionRevision != revision) return
    val sourceItem = item
    if (sourceItem !in items || sourceItem.status == "已保存" ||
        sourceItem.removalPending || closing
    ) return
    // An item still running keeps going and picks up the saved login on its own.
    if (sourceItem.status in listOf("获取中", "识别中", "排队中")) {
        message = "登录已保存，后续获取会自动使用"
        return
    }
    // Stops the item's previous round, passing the set of task ids that every other item holds.
    stop(sourceItem, items.filter { it !== sourceItem }.flatMap { it.taskIds }.toSet())
    // A lazy start lets loginResumeJob be assigned before the body runs, so the ownership checks
    // below see this job.
    val resumeJob = scope.launch(start = CoroutineStart.LAZY) {
        val ownJob = coroutineContext[Job]
        try {
            // Waits up to five seconds for the item to go idle; a timeout or a false result leaves
            // a hint and does not retry.
            if (withTimeoutOrNull(5_000) { waitUntilIdle(sourceItem) } != true) {
                sourceItem.detail = "登录已保存，上一轮停止后可继续"
                return@launch
            }
            // A later resume replaces loginResumeJob, so an older job exits here; the check
            // repeats after the suspending task read.
            if (sourceItem.loginResumeJob !== ownJob || sourceItem !in items ||
                sourceItem.removalPending || closing
            ) return@launch
            // Ids of tasks with status 3 are collected so that the removal below keeps those
            // tasks.
            val savedTaskIds = manager.tasks.first()
                .filter { it.status == 3 }
                .map { it.id }
                .toSet()
            coroutineContext.ensureActive()
            if (sourceItem.loginResumeJob !== ownJob || sourceItem !in items ||
                sourceItem.removalPending || closing
            ) return@launch
            val activeTaskIds = items
                .filter { it !== sourceItem }
                .flatMap { it.taskIds }
                .toSet()
            // Removes only this item's tasks that no other item uses and that are not in the kept
            // set.
            sourceItem.taskIds
                .filter { it !in activeTaskIds && it !in savedTaskIds }
                .forEach { manager.remove(it, false) }
            // Throws if the previous round is still running or saving, which ends this job without
            // a retry.
            resetOrbLoginAttempt(sourceItem)
            sourceItem.loginResumeJob = null
            retry(sourceItem)
        } finally {
            // Clears the field only if no newer job has taken it.
            if (sourceItem.loginResumeJob === ownJob) sourceItem.loginResumeJob = null
        }
    }
    sourceItem.loginResumeJob = resumeJob
    resumeJob.start()
}

/** Clears the state left by the previous round. */
fun resetOrbLoginAttempt(item: OrbItem) {
    // Runs only after the previous round has stopped; otherwise check throws
    // IllegalStateException.
    check(!item.externalRunning && !item.selectionSaving) { "上一轮尚未停止" }
    item.taskIds.clear()
    item.lastSavedSelectionKey = ""
    item.pendingDownloadFailures = 0
    item.pendingDownloadError = ""
    item.vm = null
    item.parts.clear()
    item.folderTrail.clear()
    // The item goes back to selection only when it has a selection recipe but no chosen paths.
    item.reselecting = item.selectionRecipe != null && item.paths.isEmpty()
    item.bytesDone = 0L
    item.bytesTotal = 0L
    item.speed = 0L
    item.progress = -1f
}
