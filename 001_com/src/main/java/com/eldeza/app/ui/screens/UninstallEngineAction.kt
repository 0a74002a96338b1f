package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.gopeed.GopeedEngine
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uninstalls the Gopeed kernel, clears the recorded version, and falls
 *  back to the built-in engine if Gopeed was active. */
internal class UninstallEngineAction(
    private val settingsRepo: SettingsRepository,
    private val kernelVersion: MutableState<String?>,
    private val currentEngine: MutableState<String>
) {
    suspend operator fun invoke() {
        // The removal runs on the IO dispatcher, off the caller's thread. If it throws, nothing
        // below runs, so the version and engine setting stay as they were.
        withContext(Dispatchers.IO) { GopeedEngine.uninstall() }
        kernelVersion.value = null
        // If the user had Gopeed active, switch back to builtin
        if (settingsRepo.downloadEngine == "gopeed") {
            settingsRepo.downloadEngine = "builtin"
            currentEngine.value = "builtin"
        }
        SnackbarController.show("内核已删除")
    }
}
