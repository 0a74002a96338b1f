/*
 * Builds the main screen and wires its close callbacks. A force quit saves the window position,
 * fades the window out and then exits the application. A window close only saves the position and
 * hides the window. Hiding raises a suppression flag that a coroutine in the given scope clears
 * shortly afterwards.
 */
package com.eldeza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import com.eldeza.app.ui.MainScreen
import com.eldeza.app.util.WindowFx
import java.awt.Frame
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 主窗口内容组合。 */
@Composable
internal fun MainWindowContent(
    closeRequested: MutableState<Boolean>,
    mainWindow: Ref.ObjectRef<Frame>,
    applicationScope: ApplicationScope,
    scope: CoroutineScope,
    suppressCloseRequest: MutableState<Boolean>
) {
    val closeRequestedValue = closeRequested.value
    // Remembered, so the same callback instance survives recomposition. It resets the shared
    // close-request state to false.
    val onCloseRequestedHandled = remember { { closeRequested.value = false } }
    // The trailing Unit fixes the lambda's result type to Unit, whatever fadeOutThen returns.
    val onForceQuit = {
        saveWindowPosition(mainWindow.element)
        val win = mainWindow.element
        if (win != null) {
            WindowFx.fadeOutThen(win) {
                applicationScope.exitApplication()
            }
        } else {
            applicationScope.exitApplication()
        }
        Unit
    }
    val onWindowClose = {
        handleWindowClose(mainWindow, scope, suppressCloseRequest)
    }
    MainScreen(
        closeRequested = closeRequestedValue,
        onCloseRequestedHandled = onCloseRequestedHandled,
        onForceQuit = onForceQuit,
        onWindowClose = onWindowClose
    )
}

/** 处理窗口关闭事件。 */
private fun handleWindowClose(
    mainWindow: Ref.ObjectRef<Frame>,
    scope: CoroutineScope,
    suppressCloseRequest: MutableState<Boolean>
) {
    saveWindowPosition(mainWindow.element)
    // The flag is raised before the window is hidden and cleared about 50 ms later by the launched
    // coroutine. The window is only made invisible, not closed.
    suppressCloseRequest.value = true
    mainWindow.element?.isVisible = false
    scope.launch { resetSuppressCloseRequest(suppressCloseRequest) }
}
