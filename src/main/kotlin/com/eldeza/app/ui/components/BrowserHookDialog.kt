/*
 * Shows the prompt that appears when the browser extension hands over a download.
 * `hookWindowEffect` matches the hosting window to the theme and raises it. The dialog reads its
 * starting directory and thread count from `SettingsRepository` once, then keeps any edits in
 * local state. Each of the three buttons answers the extension through `BrowserBridge`. Only the
 * download button also notifies `BrowserHookController.onAccept`.
 */
package com.eldeza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.bridge.BrowserBridge
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 插件接管窗口：背景色跟随主题，并把窗口带到前台。 */
internal fun hookWindowEffect(window: ComposeWindow, surface: Color) {
    // Compose colour channels are floats from 0 to 1, which suits the float constructor of
    // `java.awt.Color`.
    window.background = java.awt.Color(surface.red, surface.green, surface.blue, surface.alpha)
    // Raises the window so the prompt is not left behind the browser.
    window.toFront()
}

/**
 * 浏览器插件接管的一次下载：显示文件、选保存目录与线程数，
 * 「下载」交给 [BrowserHookController.onAccept] 并回复插件 accept，另两个按钮回复 return / cancel。
 */
@Composable
internal fun BrowserHookDialogContent(req: BrowserBridge.HookRequest) {
    // Remembered, so settings are read once per composition rather than on every recomposition.
    val settings = remember { SettingsRepository() }
    // Edits to the directory stay in this dialog and are not written back to settings.
    val dir = remember { mutableStateOf(settings.downloadDirUri) }
    // The default thread count depends on the request's root domain. It is kept as text so the
    // field can be edited.
    val threads = remember { mutableStateOf(settings.downloadThreadsFor(req.rootDomain).toString()) }
    val scope = rememberCoroutineScope()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("浏览器下载交给云析", style = MaterialTheme.typography.titleMedium)
            Text(req.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The size prefix appears only when the size is known and positive.
            Text(
                (if (req.fileSize > 0) formatBytes(req.fileSize) + " · " else "") + req.url,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(dir.value, { dir.value = it }, Modifier.weight(1f), label = { Text("保存到") }, singleLine = true)
                // The directory picker runs on the IO dispatcher. A null result, such as a
                // cancelled pick, leaves the current directory unchanged.
                TextButton(onClick = {
                    scope.launch { withContext(Dispatchers.IO) { DesktopActions.pickDirectory() }?.let { dir.value = it } }
                }) { Text("选择") }
            }
            // Only digits are kept, up to three of them, so the text is empty or a value from 0 to
            // 999.
            OutlinedTextField(
                threads.value, { v -> threads.value = v.filter(Char::isDigit).take(3) },
                Modifier.fillMaxWidth(), label = { Text("线程数") }, singleLine = true,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                // Tells the extension the download is cancelled.
                TextButton(onClick = { BrowserBridge.cancel(req) }) { Text("取消") }
                // Tells the extension to let the browser download the file itself.
                TextButton(onClick = { BrowserBridge.returnToBrowser(req) }) { Text("交还浏览器") }
                // The thread text is parsed and clamped: empty becomes 8, "0" becomes 1, and "999"
                // becomes 256. The controller callback is optional, but the accept reply is always
                // sent, with the same directory and count.
                Button(onClick = {
                    val n = threads.value.toIntOrNull()?.coerceIn(1, 256) ?: 8
                    BrowserHookController.onAccept?.invoke(req, dir.value, n)
                    BrowserBridge.accept(req, dir.value, n)
                }) { Text("下载") }
            }
        }
    }
}
