/*
 * Builds one grid cell's drive account card from the account's quota and handlers that depend on
 * login state. Logged in, a click and a long click raise the caller-held cloud and sheet flags;
 * logged out, a click runs the login callback and no long-click handler is given.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

private class BaiduAccountItem(
    private val baidu: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showBaiduCloud: MutableState<Boolean>,
    private val onBaiduLogin: () -> Unit,
    private val showBaiduSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // Quota is null until the flow first emits, and each later emission recomposes this cell.
        val quota = driveQuotaViewModel.baiduQuota.collectAsState(initial = null).value
        val onCloudClick = if (baidu.isLoggedIn()) {
            remember(showBaiduCloud) { { showBaiduCloud.value = true } }
        } else {
            onBaiduLogin
        }
        val onSheetClick = if (baidu.isLoggedIn()) {
            // This call has no key, so the lambda created on the first logged-in composition is
            // reused after that.
            remember { { showBaiduSheet.value = true } }
        } else null
        DriveAccountCard(
            account = baidu,
            quota = quota,
            onClick = onCloudClick,
            onLongClick = onSheetClick
        )
    }
}
