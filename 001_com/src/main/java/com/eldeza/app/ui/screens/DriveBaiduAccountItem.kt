/*
 * Shows one Baidu drive account as a card in a lazy grid, with its quota taken from the shared
 * view model and its actions from state the caller owns. The caller invokes the item like a
 * function, and clicks only set a flag to true, so resetting it is left to whoever reads the flag.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

class DriveBaiduAccountItem(
    private val account: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showBaiduCloud: MutableState<Boolean>,
    private val onBaiduLogin: () -> Unit,
    private val showBaiduSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Collecting the Baidu quota flow here makes every new quota value recompose this item and
        // redraw the card.
        val baiduQuota by driveQuotaViewModel.baiduQuota.collectAsState()
        // Logged-in accounts open the cloud view on click and the sheet on long click; otherwise a click starts login.
        DriveAccountCard(
            account, quota = baiduQuota,
            onClick = if (account.isLoggedIn()) remember(showBaiduCloud) { { showBaiduCloud.value = true } } else onBaiduLogin,
            onLongClick = if (account.isLoggedIn()) remember { { showBaiduSheet.value = true } } else null
        )
    }
}
