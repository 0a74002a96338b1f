/*
 * Polls for pending clipboard open requests for as long as it stays composed. For each request it
 * switches to the Resolve tab, starts resolving the detected text with its parsed password, then
 * brings the main window to the front.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.clipboard.ClipboardLinkController
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.util.DesktopActions

/**
 * 轮询剪切板链接的打开请求，收到后跳到资源解析。
 *
 *  1. [ClipboardLinkController.consumeOpen] 拿到检测结果；
 *  2. 切换当前 Tab 到 Resolve，让 [ResolveViewModel] 开始解析；
 *  3. 把主窗口拉到前台。
 */
internal class ClipboardOpenEffect(
    private val resolveViewModel: ResolveViewModel,
    private val currentTab: MutableState<MainTab>
) {
    @Composable
    operator fun invoke() {
        // Keyed on Unit, so the loop starts once and stops only when this effect leaves
        // composition.
        LaunchedEffect(Unit) {
            // 每 200ms 查一次是否有待处理的打开请求。
            while (true) {
                kotlinx.coroutines.delay(200)
                // A null result means no request is pending, so continue goes straight back to the
                // next 200 ms wait.
                val detection = ClipboardLinkController.consumeOpen() ?: continue
                currentTab.value = MainTab.Resolve
                resolveViewModel.startResolve(detection.text, detection.parsed.pwd)
                // 把主窗口拉到前台；隔 180ms 再拉一次。
                DesktopActions.bringWindowToFront(ClipboardLinkController.mainWindow)
                kotlinx.coroutines.delay(180)
                DesktopActions.bringWindowToFront(ClipboardLinkController.mainWindow)
            }
        }
    }
}
