package com.eldeza.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.eldeza.app.data.bridge.BrowserBridgeServer
import com.eldeza.app.data.prefs.SettingsRepository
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
        RenderApiChooser.chooseWindows().also { System.setProperty("skiko.renderApi", it) }
    } else {
        System.getProperty("skiko.renderApi").orEmpty()
    }
    // AppContext comes before Log (its file lives in AppContext.filesDir) and SingleInstance.
    AppContext.dataDir
    if (!SingleInstance.acquire()) {
        Log.i("YunX-Main", "已有实例在运行")
        SingleInstance.focusExistingWindow()
        exitProcess(0)
    }
    MotionPolicy.install(softwareRendering = renderApi == "SOFTWARE")
    prewarmBrowser()
    BrowserBridgeServer.start()

    application {
        val mainWindow = remember { Ref.ObjectRef<Frame>() }
        val closeRequested = remember { mutableStateOf(false) }
        val suppressCloseRequest = remember { mutableStateOf(false) }
        val settings = remember { SettingsRepository() }
        val applicationScope = this
        remember { installTrayIcon(mainWindow, applicationScope) }

        Window(
            title = MAIN_WINDOW_TITLE,
            onCloseRequest = { if (!suppressCloseRequest.value) closeRequested.value = true },
        ) {
            mainWindow.element = window
            remember {
                restoreStartupPosition(settings.startupPosition)
                fadeInSplashWindow(settings.splashFadeIn)
            }
            // The window content goes inside the theme, so theme changes apply at once.
            AppTheme {}
        }
    }
}
