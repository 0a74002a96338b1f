/*
 * Starts the embedded browser engine in the background and then prewarms the headless WebView with
 * a fixed page.
 */
package com.eldeza.app

import com.eldeza.app.data.network.video.HeadlessWebView
import com.eldeza.app.ui.jcef.JcefHolder

/** 在后台初始化嵌入浏览器引擎，并预热无头 WebView。 */
internal fun prewarmBrowser() {
    JcefHolder.initInBackground()
    HeadlessWebView.prewarm("https://www.douyin.com/")
}
