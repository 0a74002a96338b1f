/*
 * Builds the page header for the selected tab and fills its actions slot with a TopBarContentRow
 * that shares the same state holders. Both classes read the tab from the shared MutableState, so a
 * change to currentTab elsewhere recomposes the header and its buttons.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.navigation.MainTab

internal class TopBarContent(
    private val currentTab: MutableState<MainTab>,
    private val showBookmarks: MutableState<Boolean>,
    private val driveGridMode: MutableState<Boolean>,
    private val driveQuotaViewModel: com.eldeza.app.ui.viewmodel.DriveQuotaViewModel,
) {

    @Composable
    operator fun invoke() {

        // The actions lambda runs with a RowScope receiver, which is passed on explicitly because
        // TopBarContentRow takes it as a parameter.
        CleanPageHeader(
            tab = getSelectedTab(currentTab),
            actions = {
                TopBarContentRow(
                    showBookmarks = showBookmarks,
                    driveGridMode = driveGridMode,
                    driveQuotaViewModel = driveQuotaViewModel,
                    currentTab = currentTab,
                )(this)
            },
        )
    }
}

internal fun getSelectedTab(state: MutableState<MainTab>): MainTab = state.value
