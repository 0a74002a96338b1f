/*
 * Pairs a CEF client with the one browser it created, so the two can be handled together.
 */
package com.eldeza.app.ui.jcef

import org.cef.CefApp
import org.cef.CefClient
import org.cef.browser.CefBrowser

/** 一个内嵌浏览器页面及其客户端；页面关闭时两者一起释放（见 [BrowserDisposer]）。 */
class BrowserHolder(val client: CefClient, val browser: CefBrowser) {
    companion object {
        /** 在 [app] 上新建客户端并打开 [url]（窗口模式、不透明）。 */
        fun open(app: CefApp, url: String): BrowserHolder {
            // Each holder gets a client of its own.
            val client = app.createClient()
            return BrowserHolder(client, client.createBrowser(url, false, false))
        }
    }
}
