/*
 * Composes this account's grid card with its quota. When the account is logged in, a click or a
 * long click sets the caller's cloud or sheet flag to true, so showing those views is left to the
 * code that reads the flags. When it is logged out, a click starts login instead.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

private class UcAccountItem(
    private val uc: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showUCCloud: MutableState<Boolean>,
    private val onUCLogin: () -> Unit,
    private val showUCSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Null stands for "no quota yet" until the first emission; later values recompose the
        // card.
        val quota = driveQuotaViewModel.ucQuota.collectAsState(initial = null).value
        val onCloudClick = if (uc.isLoggedIn()) {
            // Remembered against the flag object so the handler keeps the same identity across
            // recompositions.
            remember(showUCCloud) { { showUCCloud.value = true } }
        } else {
            onUCLogin
        }
        val onSheetClick = if (uc.isLoggedIn()) {
            remember { { showUCSheet.value = true } }
        } else null
        DriveAccountCard(
            account = uc,
            quota = quota,
            onClick = onCloudClick,
            onLongClick = onSheetClick
        )
    }
}
