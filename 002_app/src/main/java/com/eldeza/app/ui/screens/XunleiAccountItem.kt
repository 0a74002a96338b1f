/*
 * Supplies this account's grid card with its live quota and with click handlers chosen by login
 * state. Logged in, a tap sets the cloud flag and a long press sets the sheet flag, both owned by
 * the caller. Logged out, a tap invokes the login callback and a null long-click handler is
 * passed.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

private class XunleiAccountItem(
    private val xunlei: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showXunleiCloud: MutableState<Boolean>,
    private val onXunleiLogin: () -> Unit,
    private val showXunleiSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Starts as null and updates the card each time the quota flow emits.
        val quota = driveQuotaViewModel.xunleiQuota.collectAsState(initial = null).value
        val onCloudClick = if (xunlei.isLoggedIn()) {
            remember(showXunleiCloud) { { showXunleiCloud.value = true } }
        } else {
            onXunleiLogin
        }
        val onSheetClick = if (xunlei.isLoggedIn()) {
            // The lambda is remembered without a key, so it stays the same for as long as this
            // branch remains in the composition.
            remember { { showXunleiSheet.value = true } }
        } else null
        DriveAccountCard(
            account = xunlei,
            quota = quota,
            onClick = onCloudClick,
            onLongClick = onSheetClick
        )
    }
}
