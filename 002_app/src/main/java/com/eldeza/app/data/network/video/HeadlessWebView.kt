/*
 * Loads a page in one hidden, reused JCEF browser and returns a string pulled out of it by
 * caller-supplied JavaScript. Each call builds a Session with a fresh token, navigates the browser
 * and starts a poller thread that keeps running the ready check inside the page. When the page
 * reports ready through cefQuery, the message-router handler runs the extract script, and the
 * result message resumes the suspended caller. The active field, guarded by lock, decides which
 * callbacks still count: a new session displaces the old one. Once no session is active, a delayed
 * task parks the browser on about:blank.
 */
package com.eldeza.app.data.network.video

import com.eldeza.app.ui.jcef.JcefHolder
import com.eldeza.app.util.DiagnosticLog
import com.eldeza.app.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.withLock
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

    /**
     * Returns null when JCEF is unavailable, on timeout, on any thrown failure, or when the
     * session ends without a result; other cancellation is rethrown. The timeout also covers
     * waiting for parseMutex, so a call queued behind a slow session can time out before it loads
     * anything.
     */
    suspend fun loadAndExtract(url: String, userAgent: String, readyCheckJs: String, extractJs: String, timeoutMs: Long = 25000L, pollIntervalMs: Long = 120L, extraDocumentStartJs: List<String> = emptyList(),): String? {
        if (!JcefHolder.isAvailable()) {
            DiagnosticLog.warn("network", "headless_unavailable", "JCEF 不可用，跳过网页兜底：url=$url")
            return null
        }
        DiagnosticLog.event("network", "headless_load_start", "url=$url timeoutMs=$timeoutMs")
        return try {
            withTimeout(timeoutMs) {
                parseMutex.withLock { runSession(url, readyCheckJs, extractJs, pollIntervalMs, extraDocumentStartJs)
                }
            }
        } catch (e: TimeoutCancellationException) {
            DiagnosticLog.warn("network", "headless_timeout", "url=$url timeoutMs=$timeoutMs")
            null
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "headless extract failed: url=$url", t)
            null
        }
    }

    /**
     * Serializes calls made through loadAndExtract so their sessions do not overlap.
     */
    private val parseMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Created once by ensureBrowser under browserLock and reused by every later session.
     */
    @Volatile private var client: CefClient? = null
    @Volatile private var router: CefMessageRouter? = null
    @Volatile private var browser: CefBrowser? = null
    private val browserLock = Any()

    /**
     * Guards active; tokenSeq gives tokens t1, t2, t3 and so on, one per session.
     */
    private val lock = Any()
    private val tokenSeq = AtomicLong(0)
    @Volatile private var active: Session? = null

    /**
     * Holds one request's scripts, each with the session token baked in, together with the
     * continuation that the session resumes.
     */
    private class Session( val token: String, val url: String, val pollIntervalMs: Long, val readyProbeJs: String, val extractRunJs: String, val documentStartJs: List<String>, val cont: CancellableContinuation<String?>,) {
        private val finished = AtomicBoolean(false)
        @Volatile var poller: Thread? = null

        val isFinished: Boolean get() = finished.get()

        /**
         * The compareAndSet lets the caller be resumed at most once, even when a result, a load
         * error, cancellation and replacement race; the interrupt ends the poller's sleep.
         */
        fun finish(value: String?) {
            if (!finished.compareAndSet(false, true)) return
            poller?.interrupt()
            // A cancelled continuation must not be resumed, so only an active one gets the value.
            if (cont.isActive) cont.resume(value)
        }
    }

    /**
     * Waits up to 60 s for JCEF, checking every 200 ms, and then creates the browser on url if
     * there is neither a browser nor a session. ensureBrowser checks again under browserLock.
     */
    fun prewarm(url: String) {
        Thread({
            val deadline = System.currentTimeMillis() + PREWARM_WAIT_MS
            while (!JcefHolder.isAvailable() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(200)
                } catch (_: InterruptedException) {
                    return@Thread
                }
            }
            if (!JcefHolder.isAvailable()) return@Thread
            if (browser != null || currentSession() != null) return@Thread
            val created = try {
                ensureBrowser(url)
            } catch (t: Throwable) {
                Log.e(TAG, "prewarm failed: url=$url", t)
                false
            }
            if (created) {
                DiagnosticLog.event("network", "headless_prewarm", "url=$url created=true")
            }
        }, "YunX-Prewarm").apply { isDaemon = true
        }.start()
    }

    /**
     * The continuation is resumed only through Session.finish, whether by a result, an error,
     * cancellation or replacement.
     */
    private suspend fun runSession(url: String, readyCheckJs: String, extractJs: String, pollIntervalMs: Long, extraDocumentStartJs: List<String>,): String? = suspendCancellableCoroutine { cont ->
        val token = "t" + tokenSeq.incrementAndGet()
        val session = Session(token = token, url = url, pollIntervalMs = pollIntervalMs, readyProbeJs = buildReadyProbeJs(readyCheckJs, token), extractRunJs = buildExtractRunJs(extractJs, token), documentStartJs = listOf(sessionMarkerJs(token)) + extraDocumentStartJs, cont = cont,)

        // A new session replaces any running one; the old one resumes with null.
        val superseded = synchronized(lock) {
            val prev = active
            active = session
            prev
        }
        // Finishing outside lock resumes the displaced caller with null.
        superseded?.finish(null)

        // A withTimeout expiry cancels the continuation, and this ends the session and frees the
        // slot.
        cont.invokeOnCancellation {
            session.finish(null)
            clearActive(session)
        }

        // created is true only if this call built the browser, which then already starts loading
        // url.
        val created = try {
            ensureBrowser(url)
        } catch (t: Throwable) {
            Log.e(TAG, "ensureBrowser failed: url=$url", t)
            false
        }
        val b = browser
        // If there is still no browser after ensureBrowser, the caller resumes with null at once.
        if (b == null) {
            session.finish(null)
            clearActive(session)
            return@suspendCancellableCoroutine
        }

        val navTask = Runnable {
            try {
                DiagnosticLog.event("network", "hl_diag_nav", "burl=${b.url} target=$url created=$created")
                when {
                    // A freshly created browser is already loading the target url.
                    created -> { }
                    // Reloading the same url restarts the page, so onLoadStart injects the new
                    // token's scripts.
                    b.url == url -> b.reload()
                    else -> b.loadURL(url)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "headless navigate failed: url=$url", t)
                session.finish(null)
                clearActive(session)
            }
        }
        if (javax.swing.SwingUtilities.isEventDispatchThread()) navTask.run()
        else javax.swing.SwingUtilities.invokeLater(navTask)
        // The poller is assigned after navigation is queued. If the session already finished, the
        // loop's isFinished check stops it anyway.
        session.poller = startPoller(session)
    }

    /**
     * Every pollIntervalMs the thread posts the ready probe to the Swing thread; with the defaults
     * of 25000 ms and 120 ms, that is at most about 208 probes. The loop ends when the session
     * finishes or is replaced, or when it is interrupted.
     */
    private fun startPoller(session: Session): Thread {
        val t = Thread({
            try {
                while (!session.isFinished && isCurrent(session)) {
                    val b = browser
                    if (b != null) {
                        javax.swing.SwingUtilities.invokeLater {
                            if (!session.isFinished && isCurrent(session)) {
                                try {
                                    b.executeJavaScript(session.readyProbeJs, session.url, 0)
                                } catch (_: Throwable) {
                                }
                            }
                        }
                    }
                    Thread.sleep(session.pollIntervalMs)
                }
            } catch (_: InterruptedException) {
            }
        }, "YunX-Headless-Poll")
        t.isDaemon = true
        t.start()
        return t
    }

    /**
     * Returns true only when this call created the browser. It returns false if a browser exists,
     * no app is available or creation failed. Off the Swing thread it blocks in invokeAndWait,
     * which cannot be called from that thread itself.
     */
    private fun ensureBrowser(initialUrl: String): Boolean {
        synchronized(browserLock) {
            if (browser != null) return false
            val app = JcefHolder.app() ?: return false
            var created = false
            val createTask = Runnable {
                var c: CefClient? = null
                var r: CefMessageRouter? = null
                try {
                    c = app.createClient()
                    r = CefMessageRouter.create()
                    r.addHandler(queryHandler, true)
                    c.addMessageRouter(r)
                    c.addLoadHandler(loadHandler)
                    val b = c.createBrowser(initialUrl, false, false)
                    // Creates the native browser now rather than when it would be shown.
                    b.createImmediately()
                    // The fields are published only after every step succeeded; on failure the
                    // partial router and client are disposed.
                    client = c
                    router = r
                    browser = b
                    created = true
                } catch (t: Throwable) {
                    Log.e(TAG, "create hidden browser failed", t)
                    runCatching {
                        if (c != null && r != null) c.removeMessageRouter(r)
                    }
                    runCatching { r?.dispose() }
                    runCatching { c?.dispose() }
                }
            }
            try {
                if (javax.swing.SwingUtilities.isEventDispatchThread()) createTask.run()
                else javax.swing.SwingUtilities.invokeAndWait(createTask)
            } catch (t: Throwable) {
                Log.e(TAG, "ensureBrowser failed", t)
            }
            return created
        }
    }

    /**
     * Handles the three message kinds sent by the injected scripts and returns false for anything
     * else.
     */
    private val queryHandler = object : CefMessageRouterHandlerAdapter() {
        override fun onQuery(queryBrowser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback,): Boolean {
            // The token check is diagnostic only and changes no state.
            if (request.startsWith(PREFIX_PROBE)) {
                callback.success("")
                DiagnosticLog.event("network", "hl_diag_token_ok", "token=${request.substring(PREFIX_PROBE.length)}")
                return true
            }
            // Ready arrives on every poll while the check holds, so extraction may be posted
            // several times. Only the first matching result counts, because finish flips once and
            // the session is cleared.
            if (request.startsWith(PREFIX_READY)) {
                callback.success("")
                val token = request.substring(PREFIX_READY.length)
                val s = currentSession() ?: return true
                if (s.token != token || s.isFinished) return true
                DiagnosticLog.event("network", "headless_ready", "url=${s.url}")
                val b = browser ?: return true
                javax.swing.SwingUtilities.invokeLater {
                    if (!s.isFinished && isCurrent(s)) {
                        try {
                            b.executeJavaScript(s.extractRunJs, s.url, 0)
                        } catch (_: Throwable) {
                        }
                    }
                }
                return true
            }
            if (request.startsWith(PREFIX_RESULT)) {
                callback.success("")
                // Format: result:<token>:<payload>
                val body = request.substring(PREFIX_RESULT.length)
                // Only the first colon splits, so payloads may hold colons: "t3:{"a":1}" gives
                // token "t3" and payload {"a":1}.
                val sep = body.indexOf(':')
                val token = if (sep >= 0) body.substring(0, sep) else ""
                val payload = if (sep >= 0) body.substring(sep + 1) else ""
                val s = currentSession() ?: return true
                // Messages from a page of an older or finished session are ignored.
                if (s.token != token || s.isFinished) return true
                DiagnosticLog.event("network", "headless_extract_ok", "url=${s.url} bytes=${payload.length}")
                s.finish(payload)
                clearActive(s)
                return true
            }
            return false
        }
    }

    private val loadHandler = object : CefLoadHandlerAdapter() {
        // On each main-frame load start, the session marker and the extra scripts are injected so
        // that later probes from this page match the token.
        override fun onLoadStart(loadBrowser: CefBrowser, frame: CefFrame, transitionType: CefRequest.TransitionType,) {
            if (!frame.isMain) return
            val s = currentSession()
            DiagnosticLog.event("network", "hl_diag_frame_start", "frame=${frame.url} hasSession=${s != null} current=${s?.let { isCurrent(it) }} inject=${s?.documentStartJs?.size ?: 0}")
            if (s == null) return
            if (s.isFinished || !isCurrent(s)) return
            val scripts = s.documentStartJs
            if (scripts.isNotEmpty()) {
                javax.swing.SwingUtilities.invokeLater {
                    if (!s.isFinished && isCurrent(s)) {
                        for (js in scripts) {
                            try {
                                loadBrowser.executeJavaScript(js, s.url, 0)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }
            }
        }

        override fun onLoadEnd(loadBrowser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
            if (!frame.isMain) return
            DiagnosticLog.event("network", "hl_diag_frame_end", "frame=${frame.url} status=$httpStatusCode")
            // Loading about:blank itself ends here too, but parkWhenIdle then finds the browser
            // already parked.
            if (currentSession() == null) parkWhenIdle()
        }

        override fun onLoadError(errorBrowser: CefBrowser, frame: CefFrame, errorCode: CefLoadHandler.ErrorCode, errorText: String, failedUrl: String,) {
            if (!frame.isMain) return
            // Aborted loads, such as a load replaced by a new navigation, do not end the session.
            if (errorCode == CefLoadHandler.ErrorCode.ERR_ABORTED) return
            val s = currentSession() ?: return
            DiagnosticLog.warn("network", "headless_load_error", "code=$errorCode text=$errorText url=$failedUrl")
            s.finish(null)
            clearActive(s)
        }
    }

    private fun currentSession(): Session? = synchronized(lock) { active }

    private fun isCurrent(s: Session): Boolean = currentSession() === s

    /**
     * Clears only if s is still the active session, so a newer session is never cleared by an old
     * one.
     */
    private fun clearActive(s: Session) {
        synchronized(lock) { if (active === s) active = null }
        parkWhenIdle()
    }

    /**
     * A single daemon thread runs the delayed park tasks.
     */
    private val parkScheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "YunX-Headless-Park").apply { isDaemon = true }
    }

    // After a delay with no active session, navigate the hidden browser to about:blank.
    private fun parkWhenIdle() {
        // After 3000 ms, the absence of a session is checked both here and again on the Swing
        // thread, since one may start in between.
        parkScheduler.schedule(Runnable {
            try {
                if (currentSession() != null) return@Runnable
                val b = browser ?: return@Runnable
                val curUrl = b.url
                if (curUrl == null || curUrl == ABOUT_BLANK) return@Runnable
                javax.swing.SwingUtilities.invokeLater {
                    if (currentSession() != null) return@invokeLater
                    try {
                        b.loadURL(ABOUT_BLANK)
                    } catch (e: Throwable) {
                        Log.w(TAG, "停放隐藏浏览器失败: ${e.message}")
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "parkWhenIdle 异常: ${t.message}")
            }
        }, PARK_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /**
     * Does nothing unless the page carries this session's token. It reports tokenok once per page.
     * readyCheckJs is evaluated as an expression and must yield true or 'true'. Errors are
     * swallowed so the next poll simply tries again.
     */
    private fun buildReadyProbeJs(readyCheckJs: String, token: String): String =
        "(function(){try{" +
            "if(window.__yunxSessionToken!=='" + token + "')return;" +
            "if(!window.__yunxProbeReported){window.__yunxProbeReported=1;window.cefQuery({request:'" + PREFIX_PROBE + token + "'});}" +
            "var r=(\n" + readyCheckJs + "\n);" +
            "if(r===true||r==='true'){window.cefQuery({request:'" + PREFIX_READY + token + "'});}" +
            "}catch(e){}})()"

    /**
     * Sets the page's session token, which the probe script compares before it acts.
     */
    private fun sessionMarkerJs(token: String): String =
        "window.__yunxSessionToken='" + token + "';"

    /**
     * Results that are not strings are JSON-stringified. If the script throws, the payload
     * {"error":"js-wrap"} is sent, which finishes the session with that string rather than null.
     */
    private fun buildExtractRunJs(extractJs: String, token: String): String =
        "(function(){try{" +
            "var r=(\n" + extractJs + "\n);" +
            "var s=(typeof r==='string')?r:JSON.stringify(r);" +
            "window.cefQuery({request:'" + PREFIX_RESULT + token + ":'+s});" +
            "}catch(e){window.cefQuery({request:'" + PREFIX_RESULT + token + ":{\"error\":\"js-wrap\"}'});}})()"

    private const val TAG = "YunX-Headless"
    /**
     * Message prefixes must match between the built scripts and queryHandler.
     */
    private const val PREFIX_RESULT = "result:"
    private const val PREFIX_READY = "ready:"
    private const val PREFIX_PROBE = "tokenok:"
    /**
     * Limits how long prewarm waits for JCEF to become available.
     */
    private const val PREWARM_WAIT_MS = 60_000L
    private const val PARK_DELAY_MS = 3_000L
    private const val ABOUT_BLANK = "about:blank"
}
