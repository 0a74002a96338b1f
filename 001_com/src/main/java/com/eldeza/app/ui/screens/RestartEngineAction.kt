/*
 * Restarts the Gopeed kernel on the IO dispatcher and reports the outcome through shared Compose
 * state. The busy flag brackets the restart. Success shows a snackbar and calls refreshVersion
 * with the kernelVersion state. Failure stores the exception's message.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.download.DownloadSaver
import com.eldeza.app.data.gopeed.GopeedEngine
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restarts the Gopeed kernel, pointing it at the currently resolved save directory. */
internal class RestartEngineAction(
    private val busy: MutableState<Boolean>,
    private val settingsRepo: SettingsRepository,
    private val scope: CoroutineScope,
    private val kernelVersion: MutableState<String?>,
    private val failure: MutableState<String?>
) {
    suspend operator fun invoke() {
        busy.value = true
        val result = withContext(Dispatchers.IO) {
            // runCatching turns an exception from resolving the save directory or from the restart
            // into a Result, so busy is still cleared when the restart fails.
            runCatching {
                GopeedEngine.restart(DownloadSaver.resolveSaveDir(settingsRepo.downloadDirUri))
            }
        }
        busy.value = false
        if (result.isSuccess) {
            SnackbarController.show("引擎已重启")
            refreshVersion(scope, kernelVersion)
        }
        result.exceptionOrNull()?.let { failure.value = it.message }
    }
}
