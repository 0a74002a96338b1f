/*
 * Shows the iLanzou account card with its quota, collected from the view model's flow so the card
 * recomposes when the quota changes. When logged in, a tap opens the cloud view and a long press
 * opens the sheet; otherwise a tap starts login.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

@Composable
fun LazyGridItemScope.ILanzouAccountItem(
    account: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showILanzouCloud: MutableState<Boolean>,
    onILanzouLogin: () -> Unit,
    showILanzouSheet: MutableState<Boolean>,
) {
    val quota by driveQuotaViewModel.ilanzouQuota.collectAsState()
    DriveAccountCard(
        account = account,
        quota = quota,
        onClick = if (account.isLoggedIn()) {
            // Keyed on the state object, so passing a different MutableState rebuilds this lambda
            // instead of reusing the old one.
            remember(showILanzouCloud) { { showILanzouCloud.value = true } }
        } else onILanzouLogin,
        onLongClick = if (account.isLoggedIn()) {
            remember { { showILanzouSheet.value = true } }
        } else null,
    )
}
