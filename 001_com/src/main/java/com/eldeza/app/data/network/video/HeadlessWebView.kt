/*
 * Runs page-scraping sessions one at a time in a single hidden JCEF browser: it loads a URL,
 * repeatedly evaluates a readiness expression, then runs an extraction script whose result comes
 * back through cefQuery. The caller's coroutine suspends in runSession while a daemon poller
 * thread posts the ready probe to the Swing EDT. The message-router handler receives probe, ready
 * and result messages tagged with a per-session token and resumes the coroutine only for the
 * matching active session. The client, router and browser are created lazily once and shared by
 * every session. After a session ends, a scheduler moves the browser to about:blank if no new
 * session has started.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.ui.jcef.JcefHolder
import com.eldeza.app.util.DiagnosticLog
import com.eldeza.app.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.cef.CefApp
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.cef.network.CefRequest

object HeadlessWebView {
    private const val TAG = "YunX-Headless"
    private const val ABOUT_BLANK = "about:blank"

    /** 结束会话后，隐藏浏览器回到空白页的延迟（约 3 秒） */
    private const val PARK_DELAY_MS = 3000L
    private const val PREFIX_READY = "ready:"
    private const val PREFIX_RESULT = "result:"
    private const val PREFIX_PROBE = "tokenok:"

    /**
     * A single daemon thread, so pending park tasks never keep the JVM alive and delayed parks run
     * one after another.
     */
    private val parkScheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "YunX-Headless-Park").apply { isDaemon = true }
    }
    /**
     * Runs on the park scheduler thread and only checks state; the navigation itself goes to the
     * EDT, where parkBrowser checks for a session again because one may have started in between.
     */
    private fun parkWhenIdle() {
        try {
            if (currentSession() != null) return
            val b = browser ?: return
            // A browser with no URL or already on about:blank is skipped, so repeated park
            // requests do nothing.
            if (b.url == null || b.url == ABOUT_BLANK) return
            SwingUtilities.invokeLater { parkBrowser(b) }
        } catch (t: Throwable) {
            Log.w(TAG, "parkWhenIdle 异常: ${t.message}")
        }
    }

    /**
     * 串行化：同一时刻只运行一个会话（隐藏 WebView 只有一份）。
     */
    private val parseMutex = Mutex()

    @Volatile private var client: CefClient? = null
    @Volatile private var router: CefMessageRouter? = null
    @Volatile private var browser: CefBrowser? = null
    private val browserLock = Any()

    /**
     * State of one loadAndExtract call: its token, the prepared scripts and the continuation that
     * finish resumes.
     */
    private class Session(
        val token: String,
        val url: String,
        val pollIntervalMs: Long,
        val readyProbeJs: String,
        val extractRunJs: String,
        /** 主框开始加载时注入的脚本（首项设置会话 token）。 */
        val documentStartJs: List<String>,
        val cont: kotlinx.coroutines.CancellableContinuation<String?>,
    ) {
        @Volatile var poller: Thread? = null
        private val finished = AtomicBoolean(false)
        fun isFinished(): Boolean = finished.get()
        // compareAndSet makes this idempotent, so the first of result, cancellation, load error or
        // replacement wins and later calls return at once; interrupting the poller ends its sleep,
        // and the isActive check skips a continuation that was already cancelled.
        fun finish(value: String?) {
            if (!finished.compareAndSet(false, true)) return
            poller?.interrupt()
            if (cont.isActive) cont.resumeWith(Result.success(value))
        }
    }

    /**
     * The one session whose token incoming ready and result messages must match; it is written
     * only under lock.
     */
    @Volatile private var active: Session? = null
    private val lock = Any()
    /**
     * Yields tokens t1, t2, … so scripts still running in a page from an earlier session post a
     * token that no longer matches.
     */
    private val tokenSeq = AtomicLong(0L)

    /**
     * 在隐藏浏览器中加载 [url]，轮询 [readyCheckJs]（表达式）直至返回真，
     * 再执行 [extractJs]，其结果经 cefQuery 回传并返回。
     *
     * 失败、超时或 JCEF 不可用时返回 null。
     */
    suspend fun loadAndExtract(
        url: String,
        userAgent: String,
        readyCheckJs: String,
        extractJs: String,
        timeoutMs: Long = 25_000L,
        pollIntervalMs: Long = 120L,
        /** 主框开始加载时、随会话 token 一起注入的额外脚本。 */
        extraDocumentStartJs: List<String> = emptyList(),
    ): String? {
        val client = kotlin.coroutines.coroutineContext[VideoHttp.RequestClient.Key]
        // Stops only when a RequestClient in the context has an allowBrowser that returns false; a
        // missing client or a null allowBrowser lets the load go ahead.
        if (client?.allowBrowser?.invoke() == false) return null

        // 启用 OrbNativeBrowser 时交给其客户端提取
        if (com.eldeza.app.orb.OrbNativeBrowser.enabled) {
            // Keeps the same contract as the JCEF path: cancellation propagates and any other
            // exception becomes null.
            return try {
                com.eldeza.app.orb.OrbNativeBrowser.client.extract(
                    url, readyCheckJs, extractJs, timeoutMs, pollIntervalMs, extraDocumentStartJs
                )
            } catch (c: kotlinx.coroutines.CancellationException) {
                throw c
            } catch (t: Exception) {
                null
            }
        }

        if (!JcefHolder.isAvailable()) {
            DiagnosticLog.warn("network", "headless_unavailable", "JCEF 不可用，跳过网页兜底：url=$url")
            return null
        }
        DiagnosticLog.event("network", "headless_load_start", "url=$url timeoutMs=$timeoutMs")
        // The timeout covers both waiting for parseMutex and the session itself;
        // TimeoutCancellationException is caught before the broader CancellationException, so a
        // timeout maps to null while outside cancellation still propagates.
        return try {
            withTimeout(timeoutMs) {
                parseMutex.withLock {
                    runSession(
                        url,
                        readyCheckJs,
                        extractJs,
                        pollIntervalMs,
                        extraDocumentStartJs,
                    )
                }
            }
        } catch (t: TimeoutCancellationException) {
            DiagnosticLog.warn("network", "headless_timeout", "url=$url timeoutMs=$timeoutMs")
            null
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            Log.e(TAG, "headless extract failed: url=$url", t)
            null
        }
    }

    /**
     * 预热：等待 JCEF 就绪后，用隐藏浏览器预先加载 [url]。
     *
     * 启用 OrbNativeBrowser 时不做任何事。
     */
    fun prewarm(url: String) {
        if (com.eldeza.app.orb.OrbNativeBrowser.enabled) return
        Thread({ prewarmLoad(url) }, "YunX-Prewarm").apply { isDaemon = true }.start()
    }

    private suspend fun runSession(
        url: String,
        readyCheckJs: String,
        extractJs: String,
        pollIntervalMs: Long,
        extraDocumentStartJs: List<String>,
    ): String? {
        // The coroutine resumes only through Session.finish: from the result handler, a load
        // error, a navigation failure, a missing browser, cancellation or replacement by a newer
        // session.
        return suspendCancellableCoroutine { cont ->
            val token = "t" + tokenSeq.incrementAndGet()
            val s = Session(
                token = token,
                url = url,
                pollIntervalMs = pollIntervalMs,
                readyProbeJs = readyProbeScript(readyCheckJs, token),
                extractRunJs = extractScript(extractJs, token),
                documentStartJs = listOf(sessionTokenScript(token)) + extraDocumentStartJs,
                cont = cont,
            )
            // The swap happens under lock and the previous session is finished outside it; since
            // parseMutex serialises callers, previous is normally null, and a leftover one is
            // resumed with null.
            val previous: Session?
            synchronized(lock) {
                previous = active
                active = s
            }
            previous?.finish(null)
            // Cancellation, including withTimeout, finishes and clears the session, so the poller
            // stops and later messages carrying its token are ignored.
            cont.invokeOnCancellation {
                s.finish(null)
                clearActive(s)
            }
            // True only when this call built the browser; createBrowser already hands it the URL,
            // so navigation is skipped. Any failure counts as false, and browser may then still be
            // null.
            val created = runCatching { ensureBrowser(url) }
                .onFailure {
                    Log.e(TAG, "ensureBrowser failed: url=$url", it)
                }
                .getOrDefault(false)
            val b = browser
            if (b == null) {
                s.finish(null)
                clearActive(s)
                return@suspendCancellableCoroutine
            }
            val navTask = Runnable {
                runCatching {
                    DiagnosticLog.event("network", "hl_diag_nav", "burl=${b.url} target=$url created=$created")
                    if (created) return@runCatching
                    // A loadURL to the same URL is replaced by reload, so the page loads again for
                    // the new session and the document-start scripts set the new token.
                    if (b.url == url) {
                        // 已在目标 URL 时重新加载
                        b.reload()
                    } else {
                        b.loadURL(url)
                    }
                }.onFailure {
                    Log.e(TAG, "headless navigate failed: url=$url", it)
                    s.finish(null)
                    clearActive(s)
                }
            }
            // 导航放到 Swing EDT 上执行
            if (SwingUtilities.isEventDispatchThread()) navTask.run() else SwingUtilities.invokeLater(navTask)
            // Started after navigation is posted; if the session has already finished, the loop
            // condition fails at once and the thread exits.
            s.poller = Thread({ pollUntilDone(s) }, "YunX-Headless-Poll").apply { isDaemon = true }.also { it.start() }
        }
    }

    /**
     * Returns true only when this call created the browser; it returns false when one exists, when
     * JcefHolder.app() is null, or when creation fails.
     */
    private fun ensureBrowser(url: String): Boolean {
        synchronized(browserLock) {
            if (browser != null) return false
            val app = JcefHolder.app() ?: return false
            var ok = false
            // ok is written on the EDT and read after invokeAndWait returns, or directly when
            // already on the EDT.
            val task = Runnable { ok = createBrowser(app, url) }
            runCatching {
                // 在 EDT 上创建浏览器，并同步等待结果
                if (SwingUtilities.isEventDispatchThread()) task.run() else SwingUtilities.invokeAndWait(task)
            }.onFailure { t ->
                Log.e(TAG, "ensureBrowser failed", t)
            }
            return ok
        }
    }


    private fun currentSession(): Session? = synchronized(lock) { active }

    private fun isCurrent(session: Session): Boolean = currentSession() === session

    private fun clearActive(session: Session) {
        synchronized(lock) {
            // Clears only if the session is still active, so a late clear from an old session
            // cannot wipe out a newer one.
            if (active === session) active = null
        }
        scheduleParkIfIdle()
    }

    /** 延迟 [PARK_DELAY_MS] 后，若仍无会话，则让隐藏浏览器回到空白页。 */
    private fun scheduleParkIfIdle() {
        // Each call schedules its own task; extra tasks are harmless because parkWhenIdle checks
        // the state again.
        parkScheduler.schedule(
            Runnable { parkWhenIdle() },
            PARK_DELAY_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    /** ready 探测：仅在页面 token 与会话一致时执行；首次上报 tokenok，条件成立时上报 ready。 */
    private fun readyProbeScript(expression: String, token: String): String =
        "(function(){try{if(window.__yunxSessionToken!=='$token')return;if(!window.__yunxProbeReported){window.__yunxProbeReported=1;window.cefQuery({request:'$PREFIX_PROBE$token'});}var r=(\n$expression\n);if(r===true||r==='true'){window.cefQuery({request:'$PREFIX_READY$token'});}}catch(e){}})()"

    private fun sessionTokenScript(token: String): String =
        "window.__yunxSessionToken='$token';"

    /** 抽取：结果也经 cefQuery 回传，并携带 token, 确保只交给本次会话。 */
    private fun extractScript(statement: String, token: String): String =
        "(function(){try{var r=(\n$statement\n);var s=(typeof r==='string')?r:JSON.stringify(r);window.cefQuery({request:'$PREFIX_RESULT$token:'+s});}catch(e){window.cefQuery({request:'$PREFIX_RESULT$token:{\"error\":\"js-wrap\"}'});}})()"

    private const val PREWARM_WAIT_MS = 60_000L

    /**
     * Checks JCEF availability every 200 ms for up to PREWARM_WAIT_MS; an interrupt abandons the
     * prewarm.
     */
    private fun prewarmLoad(url: String) {
        // 等待 JCEF 就绪，最多 PREWARM_WAIT_MS
        val deadline = System.currentTimeMillis() + PREWARM_WAIT_MS
        while (!com.eldeza.app.ui.jcef.JcefHolder.isAvailable() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                return
            }
        }
        if (!com.eldeza.app.ui.jcef.JcefHolder.isAvailable()) return
        // 已有浏览器或会话时不再预热
        if (browser != null || currentSession() != null) return
        val created = runCatching { ensureBrowser(url) }.getOrElse {
            Log.e(TAG, "prewarm failed: url=$url", it)
            false
        }
        if (created) DiagnosticLog.event("network", "headless_prewarm", "url=$url created=true")
    }

    // --- 轮询线程 ---------------------------------------------------------

    private fun pollUntilDone(s: Session) {
        try {
            // Each probe is posted without waiting, so a busy EDT can queue several; runReadyProbe
            // drops any that arrive after the session ends.
            while (!s.isFinished() && isCurrent(s)) {
                val b = browser
                if (b != null) SwingUtilities.invokeLater { runReadyProbe(s, b) }
                Thread.sleep(s.pollIntervalMs)
            }
        } catch (_: InterruptedException) {
            // 会话已结束
        }
    }

    private fun runReadyProbe(s: Session, b: CefBrowser) {
        // Checked again on the EDT because the session may have finished or been replaced after
        // the probe was posted.
        if (s.isFinished() || !isCurrent(s)) return
        runCatching { b.executeJavaScript(s.readyProbeJs, s.url, 0) }
    }

    // --- CEF 回调 ---------------------------------------------------------

    private val queryHandler = object : CefMessageRouterHandlerAdapter() {
        // Each recognised query is answered with an empty success at once so the page's cefQuery
        // completes; unknown requests return false and are left to other handlers.
        override fun onQuery(
            queryBrowser: CefBrowser,
            frame: CefFrame,
            queryId: Long,
            request: String,
            persistent: Boolean,
            callback: CefQueryCallback,
        ): Boolean {
            val req = request
            when {
                // The probe only confirms that the token script ran in the page; it changes no
                // state.
                req.startsWith(PREFIX_PROBE) -> {
                    callback.success("")
                    val tok = req.substring(PREFIX_PROBE.length)
                    DiagnosticLog.event("network", "hl_diag_token_ok", "token=$tok")
                    return true
                }
                // Every ready message that matches schedules extraction, so extraction can run
                // more than once across polls; only the first result counts because finish is
                // idempotent.
                req.startsWith(PREFIX_READY) -> {
                    callback.success("")
                    val token = req.substring(PREFIX_READY.length)
                    val s = currentSession() ?: return true
                    if (s.token != token || s.isFinished()) return true
                    DiagnosticLog.event("network", "headless_ready", "url=${s.url}")
                    val b = browser ?: return true
                    SwingUtilities.invokeLater { runExtractScript(s, b) }
                    return true
                }
                req.startsWith(PREFIX_RESULT) -> {
                    // 先应答查询，再处理结果
                    callback.success("")
                    val rest = req.substring(PREFIX_RESULT.length)
                    // Splitting at the first colon works because tokens are t plus digits;
                    // result:t3:{"a":1} gives token t3 and JSON {"a":1}. Without a colon the token
                    // is empty, which matches no session.
                    val sep = rest.indexOf(':')
                    val token = if (sep >= 0) rest.substring(0, sep) else ""
                    val json = if (sep >= 0) rest.substring(sep + 1) else ""
                    val s = currentSession() ?: return true
                    if (s.token != token || s.isFinished()) return true
                    DiagnosticLog.event("network", "headless_extract_ok", "url=${s.url} bytes=${json.length}")
                    s.finish(json)
                    clearActive(s)
                    return true
                }
                else -> return false
            }
        }
    }

    private fun runExtractScript(s: Session, b: CefBrowser) {
        // Dropped if the session ended between the ready message and this EDT task.
        if (s.isFinished() || !isCurrent(s)) return
        runCatching { b.executeJavaScript(s.extractRunJs, s.url, 0) }
    }

    /**
     * 在主框开始加载时执行会话的 [Session.documentStartJs]。
     */
    private fun injectDocumentStart(s: Session, b: CefBrowser) {
        if (s.isFinished() || !isCurrent(s)) return
        // The first script sets the session token; each runs in its own runCatching, so one
        // failure does not skip the rest.
        for (js in s.documentStartJs) {
            runCatching { b.executeJavaScript(js, s.url, 0) }
        }
    }

    private val loadHandler = object : CefLoadHandlerAdapter() {
        override fun onLoadStart(loadBrowser: CefBrowser, frame: CefFrame, transitionType: CefRequest.TransitionType) {
            // Subframe loads are ignored; only the main frame carries the session scripts.
            if (!frame.isMain) return
            val sess = currentSession()
            val cur = sess?.let { isCurrent(it) }
            DiagnosticLog.event("network", "hl_diag_frame_start", "frame=${frame.url} hasSession=${sess != null} current=$cur inject=${sess?.documentStartJs?.size ?: 0}")
            val s = sess ?: return
            if (s.isFinished() || !isCurrent(s)) return
            if (s.documentStartJs.isEmpty()) return
            // 转到 Swing EDT 上执行脚本
            SwingUtilities.invokeLater { injectDocumentStart(s, loadBrowser) }
        }

        override fun onLoadEnd(loadBrowser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
            if (!frame.isMain) return
            DiagnosticLog.event("network", "hl_diag_frame_end", "frame=${frame.url} status=$httpStatusCode")
            val s = currentSession()
            // Covers loads that finish with no session, such as a prewarm; a park to about:blank
            // ends here too, and the next park check sees the blank URL and does nothing.
            if (s == null) scheduleParkIfIdle()
        }
        override fun onLoadError(
            errorBrowser: CefBrowser,
            frame: CefFrame,
            errorCode: CefLoadHandler.ErrorCode,
            errorText: String,
            failedUrl: String,
        ) {
            if (!frame.isMain) return
            // ERR_ABORTED 不结束会话
            if (errorCode == CefLoadHandler.ErrorCode.ERR_ABORTED) return
            val s = currentSession() ?: return
            DiagnosticLog.warn(
                "network",
                "headless_load_error",
                "code=$errorCode text=$errorText url=$failedUrl",
            )
            s.finish(null)
            clearActive(s)
        }
    }

    /** 创建隐藏浏览器及其消息路由；失败时释放已创建的资源。 */
    private fun createBrowser(app: CefApp, url: String): Boolean {
        // c and r track partial progress so the failure branch can release whatever was created.
        // The shared fields are assigned only after createImmediately returns, and each cleanup
        // step runs separately so one failure does not skip the others.
        var c: CefClient? = null
        var r: CefMessageRouter? = null
        return runCatching {
            val newClient = app.createClient()
            c = newClient
            val newRouter = CefMessageRouter.create()
            r = newRouter
            newRouter.addHandler(queryHandler, true)
            newClient.addMessageRouter(newRouter)
            newClient.addLoadHandler(loadHandler)

            val b = newClient.createBrowser(url, /* osr */ false, /* transparent */ false)
            b.createImmediately()

            client = newClient
            router = newRouter
            browser = b
            true
        }.onFailure {
            Log.e(TAG, "create hidden browser failed", it)
            runCatching { c?.let { cl -> r?.let { rt -> cl.removeMessageRouter(rt) } } }
            runCatching { r?.dispose() }
            runCatching { c?.dispose() }
        }.getOrDefault(false)
    }

    /**
     * 将隐藏浏览器导航到空白页；仅在没有进行中的会话时执行。
     */
    private fun parkBrowser(b: CefBrowser) {
        // 有会话时不停放
        if (currentSession() != null) return
        // A navigation failure is only logged; the browser stays on its current page.
        runCatching { b.loadURL(ABOUT_BLANK) }
            .onFailure { Log.w(TAG, "停放隐藏浏览器失败: ${it.message}") }
    }

}
