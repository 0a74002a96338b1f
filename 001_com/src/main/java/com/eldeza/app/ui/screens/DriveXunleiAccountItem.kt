/*
 * Builds the Xunlei drive account card for a lazy grid, linking the view model's Xunlei quota to
 * the card and its clicks to screen state. The flags passed in are shared with the caller, which
 * must read them to show the cloud view or sheet and later set them back to false.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

class DriveXunleiAccountItem(
    private val account: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showXunleiCloud: MutableState<Boolean>,
    private val onXunleiLogin: () -> Unit,
    private val showXunleiSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Observing the Xunlei quota flow ties this item's recomposition to quota updates, so the
        // card text follows the latest value.
        val xunleiQuota by driveQuotaViewModel.xunleiQuota.collectAsState()
        // Logged-in accounts open the cloud view on click and the sheet on long click; otherwise a click starts login.
        DriveAccountCard(
            account, quota = xunleiQuota,
            onClick = if (account.isLoggedIn()) remember(showXunleiCloud) { { showXunleiCloud.value = true } } else onXunleiLogin,
            onLongClick = if (account.isLoggedIn()) remember { { showXunleiSheet.value = true } } else null
        )
    }
}
