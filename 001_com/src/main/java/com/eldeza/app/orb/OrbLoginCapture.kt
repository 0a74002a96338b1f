/*
 * Finishes a source login by reading page storage for some share platforms, collecting cookies for
 * the login domains from the global JCEF cookie store, saving both, closing the window and then
 * completing the login. Cookies arrive through visitor callbacks into a concurrent queue, and a
 * deferred marks when the last one has been seen. On any failure other than cancellation, the
 * status label shows the error and the finish button is enabled again for a retry.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.video.VideoPlatform

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue

import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

import org.cef.browser.CefBrowser
import org.cef.network.CefCookie
import org.cef.network.CefCookieManager
import org.json.JSONObject

/** 完成登录：采集 Cookie、持久化并关闭窗口 */
internal class OrbLoginCapture(
    private val statusLabel: JLabel,
    private val share: SharePlatform,
    private val reader: OrbLoginReader,
    private val browser: CefBrowser?,
    private val domains: List<String>,
    private val frame: JFrame,
    private val finish: JButton,
    private val extra: Pair<String, String>,
    private val video: VideoPlatform,
    private val core: OrbCore,
    private val item: OrbItem,
    private val resolvedPlatform: String,
    private val loginKey: String,
    private val resume: Boolean,
    private val revision: Long,
) {
    suspend fun run() {
        var captured = false
        try {
            statusLabel.text = "正在读取并保存此来源的登录状态…"
            val jsStorage =
                if (share in listOf(SharePlatform.PAN123, SharePlatform.C139, SharePlatform.XUNLEI)) {
                    reader.read(browser!!, domains)
                } else emptyMap()
            // captured reflects only page storage, not cookies, and is used only by the failure
            // diagnostic below.
            captured = jsStorage.isNotEmpty()
            val cookies = ConcurrentLinkedQueue<JSONObject>()
            val complete = CompletableDeferred<Unit>()
            CefCookieManager.getGlobalManager().visitAllCookies { cookie, index, count, _ ->
                collectCookie(domains, cookies, complete, cookie, index, count)
            }
            // If the last cookie is never reported, the wait ends after 1.8 seconds and saving
            // goes on with whatever was queued.
            withTimeoutOrNull(1800L) { complete.await() }
            saveCapture(extra, share, video, core, item, cookies, jsStorage)
            // The window is disposed only after saving succeeds, so a failed save leaves it open
            // for a retry.
            frame.dispose()
            finishLogin(core, resolvedPlatform, loginKey, resume, item, revision, extra)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing it as a login
            // error.
            throw e
        } catch (e: Exception) {
            // Keep only diagnostics that cannot reveal cookies or storage.
            if (share == SharePlatform.PAN123 || share == SharePlatform.C139) {
                // The file holds only flags and the exception class name, and each failure
                // overwrites the previous file.
                File(AppContext.dataDir, "login-check-${share.name}.json").writeText(
                    JSONObject()
                        .put("captured", captured)
                        .put("saved", false)
                        .put("errorType", e.javaClass.simpleName)
                        .toString(),
                )
            }
            // A null message falls back to the retry hint, and the text is cut to 100 characters.
            statusLabel.text = (e.message ?: "登录尚未完成，请重试").take(100)
            finish.isEnabled = true
        }
    }

    private fun collectCookie(
        domains: List<String>,
        cookies: ConcurrentLinkedQueue<JSONObject>,
        complete: CompletableDeferred<Unit>,
        cookie: CefCookie,
        index: Int,
        count: Int,
    ): Boolean {
        // expires is stored in seconds, and a cookie without an expiry gets -1000 / 1000 = -1.
        if (OrbLoginPolicy.domainMatches(cookie.domain, domains)) cookies.add(
            JSONObject()
                .put("name", cookie.name)
                .put("value", cookie.value)
                .put("domain", cookie.domain)
                .put("path", cookie.path)
                .put("secure", cookie.secure)
                .put("expires", (cookie.expires?.time ?: -1000L) / 1000),
        )
        // index is zero-based, so with count 5 the cookie at index 4 releases the wait.
        if (index == count - 1) complete.complete(Unit)
        // Returning true lets CEF keep visiting the remaining cookies.
        return true
    }
}
