/*
 * Runs the directory picker on the IO dispatcher, then persists the choice, updates the Compose
 * state and shows a snackbar.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.MutableState

import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.SnackbarController
import com.eldeza.app.util.DesktopActions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 打开系统目录选择器，选择新的下载保存目录并持久化，全局提示更新 */
suspend fun pickAndSaveDownloadDir(
  settingsRepo: SettingsRepository,
  dirUri: MutableState<String?>,
) {
  val picked = withContext(Dispatchers.IO) { DesktopActions.pickDirectory() }
  // A null result leaves settings, state and snackbar untouched.
  if (picked != null) {
    settingsRepo.setDownloadDirUri(picked)
    dirUri.value = picked
    SnackbarController.show("下载保存目录已更新")
  }
}
