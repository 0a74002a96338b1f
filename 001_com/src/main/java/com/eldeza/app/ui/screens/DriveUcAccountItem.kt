/*
 * Presents the UC drive account as a grid card whose quota comes from the view model's UC flow.
 * The item is invoked like a function by the screen's grid, and it turns taps into either the
 * login callback or a true value on one of two shared flags.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

class DriveUcAccountItem(
    private val account: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showUCCloud: MutableState<Boolean>,
    private val onUCLogin: () -> Unit,
    private val showUCSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Each emission of the UC quota triggers recomposition, so the card always shows the value
        // most recently collected.
        val ucQuota by driveQuotaViewModel.ucQuota.collectAsState()
        // Logged-in accounts open the cloud view on click and the sheet on long click; otherwise a click starts login.
        DriveAccountCard(
            account, quota = ucQuota,
            onClick = if (account.isLoggedIn()) remember(showUCCloud) { { showUCCloud.value = true } } else onUCLogin,
            onLongClick = if (account.isLoggedIn()) remember { { showUCSheet.value = true } } else null
        )
    }
}
