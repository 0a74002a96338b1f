/*
 * Shows the Quark account card with its quota from the view model's flow. Login state picks the
 * actions: when logged in, a tap sets showCloud and a long press sets showQuarkSheet; when logged
 * out, a tap runs onQuarkLogin and the long press is null.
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
fun LazyGridItemScope.QuarkAccountItem(
    account: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showCloud: MutableState<Boolean>,
    onQuarkLogin: () -> Unit,
    showQuarkSheet: MutableState<Boolean>,
) {
    val quota by driveQuotaViewModel.quarkQuota.collectAsState()
    DriveAccountCard(
        account = account,
        quota = quota,
        onClick = if (account.isLoggedIn()) {
            remember(showCloud) { { showCloud.value = true } }
        } else onQuarkLogin,
        onLongClick = if (account.isLoggedIn()) {
            // Unkeyed remember keeps the lambda created on the first composition of this branch.
            remember { { showQuarkSheet.value = true } }
        } else null
    )
}
