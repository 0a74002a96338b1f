/*
 * Starts the desktop program: picks the skiko render API, lets only one instance run, runs
 * start-up tasks and the browser bridge server, then opens the Compose application. The
 * application shows the main window plus one window per pending browser download. The main
 * window's close button only sets closeRequested, unless suppressCloseRequest is set, so
 * MainWindowContent decides what a close does. The frame reference mainWindow is filled inside the
 * window and is also handed to the tray icon setup.
 */
package com.eldeza.app

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.eldeza.app.data.bridge.BrowserBridge
import com.eldeza.app.ui.clipboard.ClipboardLinkController
import com.eldeza.app.ui.components.BrowserHookDialogWindowContent
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.eldeza.app.data.bridge.BrowserBridgeServer
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.storage.StorageMigrator
import com.eldeza.app.ui.theme.AppTheme
import com.eldeza.app.ui.theme.MotionPolicy
import com.eldeza.app.util.Log
import com.eldeza.app.util.RenderApiChooser
import com.eldeza.app.util.SingleInstance
import com.eldeza.app.util.WindowsTitleBar
import java.awt.Frame
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess

/** Main window title; [SingleInstance] finds a running instance's window by it. */
internal const val MAIN_WINDOW_TITLE = "云析 YunX-Desktop"

fun main() {
    // The render API must be chosen before any Compose or skiko class loads.
    val renderApi = if (WindowsTitleBar.isWindows) {
        // On Windows the chosen API is written to skiko.renderApi; elsewhere any value set from
        // outside is kept, and an unset property gives an empty string.
        RenderApiChooser.chooseWindows().also { System.setProperty("skiko.renderApi", it) }
    } else {
        System.getProperty("skiko.renderApi").orEmpty()
    }
    // AppContext comes before Log (its file lives in AppContext.filesDir) and SingleInstance.
    AppContext.dataDir
    // A second start focuses the running window and exits with code 0, so none of the steps below
    // run.
    if (!SingleInstance.acquire()) {
        Log.i("YunX-Main", "已有实例在运行")
        SingleInstance.focusExistingWindow()
        exitProcess(0)
    }
    StorageMigrator.cleanupMigratedFrom()
    // The software motion policy applies only when renderApi equals SOFTWARE; on systems other
    // than Windows, that needs the property set from outside.
    MotionPolicy.install(softwareRendering = renderApi == "SOFTWARE")
    prewarmBrowser()
    BrowserBridgeServer.start()

    application {
        val mainWindow = remember { Ref.ObjectRef<Frame>() }
        val closeRequested = remember { mutableStateOf(false) }
        val suppressCloseRequest = remember { mutableStateOf(false) }
        val settings = remember { SettingsRepository() }
        val applicationScope = this
        val scope = rememberCoroutineScope()
        // remember with no key runs the tray setup once, not on each recomposition.
        remember { installTrayIcon(mainWindow, applicationScope) }

        Window(
            title = MAIN_WINDOW_TITLE,
            onCloseRequest = { if (!suppressCloseRequest.value) closeRequested.value = true },
        ) {
            mainWindow.element = window
            ClipboardLinkController.mainWindow = window
            // Runs once, on the window content's first composition, so restoring the position and
            // the fade-in are not redone on recomposition.
            remember {
                restoreStartupPosition(settings.startupPosition)
                fadeInSplashWindow(settings.splashFadeIn)
            }
            // The window content goes inside the theme, so theme changes apply at once.
            AppTheme { MainWindowContent(closeRequested, mainWindow, applicationScope, scope, suppressCloseRequest) }
        }
        // One window per download the browser extension hands over.
        val hookRequests by BrowserBridge.pending.collectAsState()
        // key(req.id) ties each window to its request, so when one request leaves pending only its
        // window closes and the others keep their state.
        for (req in hookRequests) key(req.id) {
            // Closing a download window cancels its request through BrowserBridge.cancel.
            Window(
                onCloseRequest = { BrowserBridge.cancel(req) },
                state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(520.dp, 340.dp)),
                title = "云析 - 浏览器下载",
                alwaysOnTop = true,
            ) {
                AppTheme { BrowserHookDialogWindowContent(window, req)() }
            }
        }
    }
}
