/*
 * Hosts a web login in an embedded CEF browser and turns the resulting cookies into a Cookie
 * header string. The browser is opened on the IO dispatcher in a LaunchedEffect keyed on loginUrl,
 * stored in holder, and released through a DisposableEffect on that holder. The save button reads
 * cookies through readLoginCookies, checks the required names and passes the string on through
 * saveLoginCookie. If no browser can be opened, the pane shows a message and switches to manual
 * entry.
 */
package com.eldeza.app.ui.jcef

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.cef.callback.CefCookieVisitor
import org.cef.network.CefCookieManager
import java.awt.BorderLayout
import kotlin.coroutines.resume

private const val TAG = "YunX-JcefLogin"

/**
 * 内嵌浏览器登录：打开 [loginUrl]，用户登录后点“保存登录”，读取 [cookieDomains] 下的 Cookie，
 * 含全部 [sessionCookieNames] 时交给 [onSaveCookie] 校验保存。
 * 内嵌浏览器无法启动（没有 CEF 组件或初始化失败）时调用 [onSwitchToManual]，改走手动粘贴 Cookie。
 */
@Composable
fun JcefLoginPane(
    loginUrl: String,
    cookieDomains: List<String>,
    sessionCookieNames: List<String>,
    platform: String,
    onSaveCookie: suspend (String) -> Boolean,
    onCancel: () -> Unit,
    onSuccess: () -> Unit,
    onSwitchToManual: () -> Unit,
) {
    // Keyed on loginUrl, so a new URL starts from null, which shows the spinner until its browser
    // opens.
    var holder by remember(loginUrl) { mutableStateOf<BrowserHolder?>(null) }
    // Shared with saveLoginCookie and SaveButtonLabel; while it is true the save button is
    // disabled.
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(loginUrl) {
        var created: BrowserHolder? = null
        // created is set inside the IO block, so if the effect is cancelled, a browser that was
        // already opened is still passed to BrowserDisposer.
        val opened = try {
            withContext(Dispatchers.IO) {
                // An exception while opening is logged and turned into null, the same result as
                // having no CEF app.
                runCatching { JcefHolder.app()?.let { BrowserHolder.open(it, loginUrl) } }
                    .onFailure { Log.e(TAG, "内嵌浏览器打开失败", it) }
                    .getOrNull()
                    .also { created = it }
            }
        } catch (e: CancellationException) {
            BrowserDisposer(created).dispose()
            throw e
        }
        if (opened == null) {
            SnackbarController.show("内置浏览器无法启动，请手动粘贴 Cookie")
            onSwitchToManual()
        } else {
            holder = opened
        }
    }
    // Keyed on holder, so when the holder changes, the disposer for the previous holder runs. At
    // first it is created with null.
    DisposableEffect(holder) { BrowserDisposer(holder) }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                Text("${platform}登录", style = MaterialTheme.typography.titleMedium)
                Text(
                    "在下方页面完成登录后点「保存登录」",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onSwitchToManual) { Text("手动粘贴 Cookie") }
            Button(
                enabled = holder != null && !isSaving.value,
                onClick = {
                    scope.launch {
                        val cookie = readLoginCookies(cookieDomains)
                        // A required name counts as present only if some name=value pair has
                        // exactly that name. For example, the cookie "a=1; b=2" with required
                        // names [a, c] leaves missing = [c].
                        val missing = sessionCookieNames.filter { name ->
                            cookie.split("; ").none { it.substringBefore('=') == name }
                        }
                        // A blank string fails even when sessionCookieNames is empty.
                        if (cookie.isBlank() || missing.isNotEmpty()) {
                            SnackbarController.show("未检测到登录 Cookie，请先在页面中完成登录")
                        } else {
                            saveLoginCookie(onSaveCookie, cookie, onSuccess, isSaving)
                        }
                    }
                },
            ) { SaveButtonLabel(isSaving) }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val h = holder
            if (h == null) {
                CircularProgressIndicator()
            } else {
                // The browser's AWT component fills the centre of a BorderLayout panel, and a
                // component listener on that panel takes the holder and the panel.
                SwingPanel(
                    modifier = Modifier.fillMaxSize(),
                    factory = {
                        BrowserLayoutPanel(h, BorderLayout()).apply {
                            add(h.browser.uiComponent, BorderLayout.CENTER)
                            addComponentListener(BrowserResizeListener(h, this))
                        }
                    },
                )
            }
        }
    }
}

/**
 * 读出内嵌浏览器里属于 [domains]（含子域）的 Cookie，拼成 `name=value; …`。
 * 浏览器没有任何 Cookie 时遍历回调不会来，最多等 3 秒。
 */
internal suspend fun readLoginCookies(domains: List<String>): String {
    // Insertion-ordered, so names come out in the order they were visited. A later cookie with the
    // same name replaces the value but keeps the first position.
    val found = LinkedHashMap<String, String>()
    // On timeout the wait ends with whatever has been collected so far.
    withTimeoutOrNull(3_000) {
        suspendCancellableCoroutine { cont ->
            val started = runCatching {
                CefCookieManager.getGlobalManager()?.visitAllCookies(CefCookieVisitor { cookie, count, total, _ ->
                    val d = (cookie.domain ?: "").removePrefix(".").lowercase()
                    if (domains.any { dom -> d == dom.lowercase() || d.endsWith("." + dom.lowercase()) }) {
                        // Locked because the visitor callback may run on another thread while the
                        // result is read below.
                        synchronized(found) { found[cookie.name] = cookie.value }
                    }
                    // count is zero-based, so the last cookie (count = total − 1) resumes the
                    // coroutine; the isActive check prevents a second resume or a resume after the
                    // timeout.
                    if (count + 1 >= total && cont.isActive) cont.resume(Unit)
                    true
                }) ?: false
            }.getOrDefault(false)
            // When there is no global manager, or the visit could not start, the coroutine resumes
            // at once instead of waiting for the timeout.
            if (!started && cont.isActive) cont.resume(Unit)
        }
    }
    // Read under the same lock. For example, {sid=1, uid=2} gives "sid=1; uid=2".
    return synchronized(found) { found.entries.joinToString("; ") { "${it.key}=${it.value}" } }
}
