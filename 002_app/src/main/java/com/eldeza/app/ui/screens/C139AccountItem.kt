/*
 * Renders one grid cell's card for this drive account, showing its collected quota. The login
 * state picks the handlers: a logged-in account opens the cloud view on click and the sheet on
 * long click by setting the shared flags, while a logged-out account triggers the login callback
 * and has no long-click handler.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

private class C139AccountItem(
    private val c139: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showC139Cloud: MutableState<Boolean>,
    private val onC139Login: () -> Unit,
    private val showC139Sheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // The card receives null as the quota before the flow's first value arrives, and each new
        // value recomposes it.
        val quota = driveQuotaViewModel.c139Quota.collectAsState(initial = null).value
        val onCloudClick = if (c139.isLoggedIn()) {
            // Keyed on the state object, so a different flag instance yields a fresh lambda that
            // writes to it.
            remember(showC139Cloud) { { showC139Cloud.value = true } }
        } else {
            onC139Login
        }
        val onSheetClick = if (c139.isLoggedIn()) {
            remember { { showC139Sheet.value = true } }
        } else null
        DriveAccountCard(
            account = c139,
            quota = quota,
            onClick = onCloudClick,
            onLongClick = onSheetClick
        )
    }
}
