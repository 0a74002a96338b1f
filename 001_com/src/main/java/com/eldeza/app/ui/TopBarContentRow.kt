/*
 * Supplies the header action buttons for the current tab: a bookmarks button on Resolve, and on
 * Drive a grid-mode toggle plus a quota refresh button. All state lives in the MutableState
 * holders passed in, so a click only writes one of those holders and the screens reading them
 * react. The refresh button stays disabled while the quota model's loading flow reports true.
 */
package com.eldeza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.navigation.MainTab

internal class TopBarContentRow(
    private val showBookmarks: MutableState<Boolean>,
    private val driveGridMode: MutableState<Boolean>,
    private val driveQuotaViewModel: com.eldeza.app.ui.viewmodel.DriveQuotaViewModel,
    private val currentTab: MutableState<MainTab>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // On any tab other than Resolve or Drive, the row emits nothing.
        if (getSelectedTab(currentTab) == MainTab.Resolve) {
            IconButton(
                onClick = { openBookmarks(showBookmarks) },
            ) {
                topBarBookmarksIcon()
            }
        }
        if (getSelectedTab(currentTab) == MainTab.Drive) {
            IconButton(
                onClick = { toggleDriveGridMode(driveGridMode) },
            ) {
                topBarDriveGridIcon(driveGridMode)
            }
            // collectAsState is called only inside the Drive branch, so the loading flow is
            // collected just while Drive is selected.
            val loading = driveQuotaViewModel.loading.collectAsState()
            IconButton(
                onClick = { reloadQuota(driveQuotaViewModel) },
                enabled = !readBooleanState(loading),
            ) {
                topBarRefreshIcon(loading)
            }
        }
    }
    /**
     * Only sets the flag to true; this row never resets showBookmarks to false.
     */
    private fun openBookmarks(state: MutableState<Boolean>) {
        setShowBookmarks(state, true)
    }

    private fun toggleDriveGridMode(state: MutableState<Boolean>) {
        // Reads and then writes the same holder, so two taps return grid mode to its starting
        // value.
        setDriveGridMode(state, !getDriveGridMode(state))
    }

    private fun readBooleanState(state: State<Boolean>): Boolean {
        return state.value
    }

    private fun reloadQuota(model: com.eldeza.app.ui.viewmodel.DriveQuotaViewModel) {
        model.loadAll()
    }
}

private fun setShowBookmarks(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getDriveGridMode(state: MutableState<Boolean>): Boolean = state.value

private fun setDriveGridMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun topBarBookmarksIcon() = Icon(Icons.Outlined.Bookmarks, contentDescription = "书签")

@Composable
private fun topBarDriveGridIcon(state: MutableState<Boolean>) = DriveGridModeIcon(state)()

@Composable
private fun topBarRefreshIcon(loading: State<Boolean>) = QuotaRefreshIcon(loading)()
