package com.eldeza.app.ui

import androidx.compose.runtime.MutableState

import com.eldeza.app.AppContext
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.update.UpdateChecker

internal class MainScreenStartupUpdateCheck {
    suspend operator fun invoke(
        settings: SettingsRepository,
        startupUpdateReleaseState: MutableState<UpdateChecker.Release?>
    ) {
        // A failed fetch or a null release returns quietly and leaves the state untouched.
        val release = runCatching {
            UpdateChecker.fetchLatestRelease(includePrerelease = settings.acceptPrereleaseUpdate)
        }.getOrNull() ?: return

        val current = UpdateChecker.currentVersion()
        // Only a strictly newer tag continues; equal or older versions stop here.
        if (UpdateChecker.compareVersions(release.tagName, current) <= 0) return

        // A mandatory release is shown even if the user chose to ignore this version.
        val mandatory = release.isMandatoryFor(current)
        if (!mandatory) {
            // Skip a version the user chose to ignore before.
            val ignored = AppContext.miscPrefs.get<String?>("ignored_version", null)
            if (ignored == release.tagName) return
        }

        // Set only after every check passes.
        startupUpdateReleaseState.value = release
    }
}
