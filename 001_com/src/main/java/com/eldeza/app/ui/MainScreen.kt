/*
 * Holds the main screen's UI state and a full-screen overlay for pages shown above the tabs.
 * PageOverlay animates an opaque, pointer-absorbing page in and out. The remember helpers each
 * give one piece of screen state: the selected tab, open flags for overlays and dialogs, selected
 * ids and feature toggles. The remaining private functions read from the GitHub token store, the
 * account and settings repositories and the shared HTTP clients, and one clears a rejected token.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.eldeza.app.data.network.GitHubTokenStore
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.repository.GuangYaAccountRepository
import com.eldeza.app.ui.navigation.MainTab
import okhttp3.OkHttpClient

/**
 * Enter runs for 200 ms and slides in from a twelfth of the overlay's own height. Exit takes 140
 * ms and slides by a thirtieth of it. For a 2200 px tall overlay, the page starts 100 px below its
 * final spot (2200 / 22) and leaves by moving about 73 px (2200 / 30).
 */
@Composable
internal fun PageOverlay(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { it / 22 },
        exit = fadeOut(tween(140)) + slideOutVertically(tween(140)) { it / 30 },
    ) {
        // While the exit animation runs, content is still composed even though visible is already
        // false. The page is opaque and takes the pointer, so the tab under it neither shows through
        // nor gets the clicks.
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).pointerInput(Unit) {}) { content() }
    }
}

/**
 * Each holder keeps its value across recompositions of the composable that calls it. The value is
 * lost whenever that call leaves the composition, because these use remember and not
 * rememberSaveable. The tab starts on MainTab.Resolve and all flags start false.
 */
@Composable
private fun rememberSelectedTabState(): MutableState<MainTab> =
    remember { mutableStateOf(MainTab.Resolve) }

@Composable
private fun rememberSettingsOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberSearchOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberAddDeviceOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberAddAccountOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberAnnouncementOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberChangelogOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }

@Composable
private fun rememberSelectedDeviceId(): MutableState<String> = remember { mutableStateOf("") }
@Composable
private fun rememberSelectedAccountId(): MutableState<String> = remember { mutableStateOf("") }

@Composable
private fun rememberQuickAccountMode(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberAddAccountAdvancedOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberShowHiddenFiles(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberEmbedMetadata(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberKeepAlive(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberSingleTapActivate(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberCrashCapture(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberCrashReportPrompt(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberGoFileEnabled(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberGitHubTokenInvalidAlert(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberQuickFilesOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }
@Composable
private fun rememberStreamPlayerOpen(): MutableState<Boolean> = remember { mutableStateOf(false) }

/**
 * Reads the shared store on every call instead of caching the token, so a token cleared by
 * onGitHubTokenInvalid is seen right away.
 */
private fun currentGitHubToken(): String? = GitHubTokenStore.token

// Drops the stored token once it is rejected and tells the user about it.
private fun onGitHubTokenInvalid(hasGitHubToken: MutableState<Boolean>) {
    // The store is cleared before the flag changes, so any recomposition caused by the flag that
    // calls currentGitHubToken already gets null.
    GitHubTokenStore.token = null
    // Writing the MutableState is what makes composables reading hasGitHubToken recompose;
    // clearing only the store would not update the UI.
    hasGitHubToken.value = false
    SnackbarController.show("GitHub Token \u5df2\u5931\u6548\uff0c\u5df2\u81ea\u52a8\u6e05\u9664")
}

private fun cachedDeviceId(repository: GuangYaAccountRepository): String =
    repository.cachedDeviceId()

/**
 * Each call asks HttpClients for the download client rather than keeping one in this file.
 */
private fun downloadHttpClient(): OkHttpClient = HttpClients.downloadClient()

/**
 * Reads through the repository on each call, so a value changed in settings is used by the next
 * caller without recomposition.
 */
private fun downloadThreadsFor(repository: SettingsRepository, key: String): Int =
    repository.downloadThreadsFor(key)

private fun downloadDirUri(repository: SettingsRepository): String =
    repository.downloadDirUri

/**
 * Also read fresh on each call, like the other settings getters here.
 */
private fun maxConcurrentDownloads(repository: SettingsRepository): Int =
    repository.maxConcurrentDownloads

private fun downloadSpeedLimit(repository: SettingsRepository): Long =
    repository.downloadSpeedLimit
