/*
 * Waits until the browser has stopped loading and shows a page allowed for the domains, then
 * pauses 1.8 seconds and clicks finish if the window is still displayable and the button is
 * enabled.
 */
package com.eldeza.app.orb

import javax.swing.JButton
import javax.swing.JFrame

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import org.cef.browser.CefBrowser

/** 登录页加载完成后自动点「完成」 */
internal class OrbLoginPageLoad(
    private val frame: JFrame,
    private val finish: JButton,
    private val browser: CefBrowser,
    private val domains: List<String>,
) {
    suspend fun run() {
        withTimeoutOrNull(25000L) {
            waitForPage()
        } ?: return
        delay(1800L)
        if (frame.isDisplayable && finish.isEnabled) finish.doClick()
    }

    private suspend fun waitForPage(): Boolean {
        while (browser.isLoading || !OrbLoginPolicy.allowedPage(browser.url, domains)) {
            // Polls every 200 ms.
            delay(200L)
        }
        return true
    }
}
