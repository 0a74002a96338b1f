/*
 * Starts the engine with the save directory resolved from the stored download location, then
 * queries its version; a failure in either step becomes a failed Result.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.download.DownloadSaver
import com.eldeza.app.data.gopeed.GopeedEngine
import com.eldeza.app.data.prefs.SettingsRepository

internal suspend fun startEngineAndReadVersion(settingsRepo: SettingsRepository): Result<String> = runCatching {
    GopeedEngine.start(DownloadSaver.resolveSaveDir(settingsRepo.downloadDirUri))
    GopeedEngine.version()
}
