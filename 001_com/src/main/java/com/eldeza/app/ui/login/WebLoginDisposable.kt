/*
 * Acts as a DisposableEffectResult. On dispose it logs, closes the embedded browser and then
 * disposes its client. Each step sits in its own runCatching, so a failed close still lets the
 * dispose run.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.DisposableEffectResult

import com.eldeza.app.ui.jcef.BrowserHolder
import com.eldeza.app.util.Log

/**
 * WebLogin 页面销毁清理器。
 *
 * 页面销毁时关闭内嵌 Chromium 浏览器并释放 JCEF 客户端实例。
 */
internal class WebLoginDisposable(
    val browserHolder: BrowserHolder?,
) : DisposableEffectResult {

    /**
     * 关闭内嵌浏览器并释放客户端，各步骤的异常均被忽略。
     */
    override fun dispose() {
        Log.d("YunX-XunleiWebLogin", "web login 页面销毁，关闭内嵌浏览器")
        runCatching { browserHolder?.browser?.close(true) }
        runCatching { browserHolder?.client?.dispose() }
    }
}
