/*
 * Wraps storageSettingsPanelChoose as a (StorageKind, File) -> Unit function object. pickCustom
 * can then take it as its onChosen callback, while the panel's directories and state holders
 * travel inside the object.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState

import com.eldeza.app.data.prefs.SettingsRepository

import java.io.File

// Forwards a directory picked for the given storage kind to the panel's choose handler.
internal class StorageChooser(
    private val configuredCacheDir: File,
    private val configuredDbDir: File,
    private val effectiveCacheDir: File,
    private val effectiveDbDir: File,
    private val defaultCacheDir: File,
    private val defaultDbDir: File,
    private val settingsRepo: SettingsRepository,
    private val configuredCacheState: MutableState<String>,
    private val configuredDbState: MutableState<String>,
    private val errorTextState: MutableState<String?>,
    private val requestState: MutableState<MigrateRequest?>
) : ((StorageKind, File) -> Unit) {
    /**
     * Passes on the kind given by the caller rather than a fixed one, so one class serves both the
     * cache and database sections; each section builds a fresh instance whenever its custom-pick
     * action runs.
     */
    override fun invoke(kind: StorageKind, target: File) {
        storageSettingsPanelChoose(
            configuredCacheDir = configuredCacheDir, configuredDbDir = configuredDbDir,
            effectiveCacheDir = effectiveCacheDir, effectiveDbDir = effectiveDbDir,
            defaultCacheDir = defaultCacheDir, defaultDbDir = defaultDbDir,
            settingsRepo = settingsRepo,
            configuredCacheState = configuredCacheState, configuredDbState = configuredDbState,
            errorTextState = errorTextState, requestState = requestState, kind = kind, target = target
        )
    }
}
