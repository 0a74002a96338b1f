/*
 * Polls the system clipboard once a second and, when new text parses as a share link while the
 * main window is inactive and no detection is pending, hands it to ClipboardLinkController. A
 * second composable draws the controller's pending detection as an undecorated, always-on-top,
 * non-focusable window near the bottom-right screen corner. The two share only
 * ClipboardLinkController.pending: the detector sets it only while it is null, and the popup
 * composes a window only while it is non-null. After composition, the popup adjusts its AWT window
 * directly, waiting until the window has a real size before placing it and rounding its corners.
 */
package com.eldeza.app.ui.clipboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 每秒读取一次剪贴板：检测开关开启且 App 不在前台时，若为可识别的分享链接，
 * 则通过 [ClipboardLinkController] 弹出圆角悬浮弹窗。
 */
@Composable
fun ClipboardLinkDetector(settings: SettingsRepository) {
    LaunchedEffect(Unit) {
        // Holds the previous clipboard text so unchanged content is not parsed again every second;
        // it is updated before any other check, so a link skipped for focus or a pending popup
        // stays skipped until the clipboard changes.
        var last: String? = null
        while (true) {
            if (settings.clipboardLinkDetection) {
                // The read runs on Dispatchers.IO so any blocking clipboard access stays off the
                // effect's coroutine context; a null result is ignored and leaves last untouched.
                val text = withContext(Dispatchers.IO) { DesktopActions.readClipboard() }
                if (text != null && text != last) {
                    last = text
                    // 仅当主窗口没有 OS 键盘焦点（App 不在前台）时才弹出
                    val appNotFocused = ClipboardLinkController.mainWindow?.isActive != true
                    val task = ShareLinkParser.parse(text)
                    // Requiring pending == null means a link copied while a popup is already
                    // showing never replaces it.
                    if (task != null && appNotFocused && ClipboardLinkController.pending == null) {
                        ClipboardLinkController.show(ClipboardDetection(text, task))
                    }
                }
            }
            // The loop keeps ticking while detection is off, so turning the setting back on takes
            // effect within about a second.
            delay(1000)
        }
    }
}

@Composable
fun ClipboardLinkPopup() {
    // With nothing pending, no Window is composed, and once pending becomes null the next
    // recomposition removes the window.
    val detection = ClipboardLinkController.pending ?: return

    // BottomEnd is only the initial placement; the effect below moves the window again with a
    // margin and the screen insets.
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.BottomEnd),
        size = DpSize(400.dp, 132.dp),
    )

    Window(
        onCloseRequest = { ClipboardLinkController.dismiss() },
        state = windowState,
        visible = true,
        title = "云析",
        resizable = false,
        undecorated = true,
        alwaysOnTop = true,
        focusable = false,
    ) {
        val nativeWindow = window
        val bgColor = MaterialTheme.colorScheme.surface

        // 设置背景色，并设为不可获取焦点的 POPUP 类型窗口。
        // 通过 LaunchedEffect 轮询等待 width/height 有效值，保证计算屏幕角落位置能成功，再套用圆角。
        LaunchedEffect(Unit) {
            // If one of these setters throws, the rest of this block is skipped, but positioning
            // below still runs.
            runCatching {
                // Compose colour channels are floats in 0..1, which the float constructor of
                // java.awt.Color accepts directly.
                nativeWindow.background = java.awt.Color(
                    bgColor.red, bgColor.green, bgColor.blue, bgColor.alpha
                )
                nativeWindow.focusableWindowState = false
                nativeWindow.isFocusable            = false
                nativeWindow.isAutoRequestFocus     = false
                nativeWindow.type = java.awt.Window.Type.POPUP
            }

            // 接下来是等待 native window 创建完成并拿到尺寸的方案
            val margin = 24 // 离开屏幕右下角的留白像素
            // Polls every 50 ms until the native window reports a positive size; the loop has no
            // limit and ends only on success or when the window leaves composition. Example: a
            // 1920x1080 screen at 0,0 with insets.bottom = 40 and insets.right = 0, and a 400x132
            // window, gives x = 1920-400-24 = 1496 and y = 1080-132-24-40 = 884.
            while (true) {
                val w = nativeWindow.width
                val h = nativeWindow.height
                if (w > 0 && h > 0) {
                    val gc = nativeWindow.graphicsConfiguration
                    val screenBounds = gc.bounds
                    val insets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gc)
                    // The shape is computed once from the measured size; this holds because the
                    // window is not resizable.
                    nativeWindow.setLocation(
                        screenBounds.x + screenBounds.width  - w - margin - insets.right,
                        screenBounds.y + screenBounds.height - h - margin - insets.bottom,
                    )

                    // 覆盖了窗口的shape属性
                    nativeWindow.shape = java.awt.geom.RoundRectangle2D.Float(
                        0f, 0f, w.toFloat(), h.toFloat(), 32f, 32f
                    )
                    break
                }
                delay(50)
            }
        }

        // 3 秒无操作自动关闭
        LaunchedEffect(Unit) {
            // Keyed on Unit, so the timer starts once per popup window and recomposition does not
            // restart it.
            delay(3000)
            ClipboardLinkController.dismiss()
        }

        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onSurface
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(32.dp),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 16.dp,
                ) {
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.ContentPaste,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(28.dp),
                        )
                        Spacer(Modifier.width(16.dp))
                        // The weight lets the text column take the leftover width, so a long link
                        // is cut with an ellipsis instead of pushing the buttons out.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "检测到可解析链接",
                                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(2.dp))
                            // Shows the raw clipboard text, not the parsed task.
                            Text(
                                detection.text,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        TextButton(onClick = { ClipboardLinkController.dismiss() }) {
                            Text("忽略")
                        }
                        // open() moves the pending detection to the open request, which closes this
                        // popup; the main screen then resolves it.
                        Button(onClick = { ClipboardLinkController.open() }) {
                            Text("解析")
                        }
                    }
                }
            }
        }
    }
}
