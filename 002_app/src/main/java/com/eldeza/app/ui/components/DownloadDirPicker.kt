package com.eldeza.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared "choose download folder" action.
 *
 * Runs [DesktopActions.pickDirectory] on the IO dispatcher and hands the chosen
 * path to the caller. A null or blank result is ignored.
 *
 * @return a `(onPickedDir) -> Unit` launcher that starts the picker in a
 *   composition-scoped coroutine.
 */
@Composable
fun rememberDownloadDirPicker(): (onPickedDir: (String) -> Unit) -> Unit {
    // Launched pickers are cancelled when this leaves composition, so a pick still open then never
    // reports.
    val scope = rememberCoroutineScope()
    return { onPickedDir ->
        scope.launch {
            // The picker runs off the UI thread, and onPickedDir resumes on the scope's own
            // dispatcher.
            val path = withContext(Dispatchers.IO) { DesktopActions.pickDirectory() }
            if (!path.isNullOrBlank()) onPickedDir(path)
        }
    }
}

/** 打开系统目录选择器，选择新的下载保存目录并持久化，全局提示更新 */
suspend fun pickAndSaveDownloadDir(
  settingsRepo: SettingsRepository,
  dirUri: MutableState<String?>,
) {
  // The picker runs on the IO dispatcher. A null result means nothing was chosen, so the setting
  // stays unchanged.
  val picked = withContext(Dispatchers.IO) { DesktopActions.pickDirectory() }
  if (picked != null) {
    settingsRepo.setDownloadDirUri(picked)
    dirUri.value = picked
    SnackbarController.show("下载保存目录已更新")
  }
}
