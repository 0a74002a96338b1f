/*
 * Tears down login resources when the window closes: the reader is closed first, then the browser
 * and its client. After that, the item's pending flag is cleared and the login flow for loginKey
 * ends, so loginKey must be non-null.
 */
package com.eldeza.app.orb

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import org.cef.CefClient
import org.cef.browser.CefBrowser

/** 关闭登录窗口：释放浏览器，结束 pending 状态与来源登录流程 */
internal class OrbLoginCloseListener(
    private val reader: OrbLoginReader,
    private val browser: CefBrowser,
    private val client: CefClient,
    private val item: OrbItem,
    private val core: OrbCore,
    private val loginKey: String?,
) : WindowAdapter() {
    override fun windowClosed(e: WindowEvent) {
        reader.close()
        browser.close(true)
        client.dispose()
        item.sourceLoginPending = false
        core.sourceLoginFlow.end(loginKey!!)
    }
}
