/*
 * Closes the embedded browser and disposes its client when a Compose disposable effect ends,
 * logging the teardown first.
 */
package com.eldeza.app.ui.login

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.eldeza.app.ui.jcef.BrowserHolder
import com.eldeza.app.util.Log

internal class BrowserDisposeEffect(
    private val scope: DisposableEffectScope,
    private val browserHolder: BrowserHolder?
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("YunX-XunleiWebLogin", "web login 页面销毁，关闭内嵌浏览器")
        // Failures while closing the browser or disposing the client are ignored
        runCatching {
            browserHolder?.browser?.close(true)
        }
        // A separate runCatching lets the client still be disposed if closing the browser throws.
        runCatching {
            browserHolder?.client?.dispose()
        }
    }
}
