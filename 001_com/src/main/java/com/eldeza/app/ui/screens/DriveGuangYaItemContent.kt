/*
 * Draws the GuangYa account as a grid card with quota from the view model. If isLoggedIn() is
 * true, tap and long press set showCloudState and showSheetState to true; otherwise tap calls
 * onGuangYaLogin and long press is null.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

internal class DriveGuangYaItemContent(
    private val guangya: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showCloudState: MutableState<Boolean>,
    private val onGuangYaLogin: () -> Unit,
    private val showSheetState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        val account = guangya
        // collectAsState recomposes this card on each new quota; a null quota reaches the card as
        // is.
        val value = driveQuotaViewModel.guangyaQuota.collectAsState().value as QuotaInfo?
        val onCloud: () -> Unit = if (guangya.isLoggedIn()) {
            // Keyed on showCloudState, so the same lambda survives recompositions until another
            // state object arrives.
            remember(showCloudState) { { showGuangYaCloud(showCloudState) } }
        } else {
            onGuangYaLogin
        }
        val onSheet: (() -> Unit)? = if (guangya.isLoggedIn()) {
            // With no keys, the first lambda made here is kept.
            remember { { showGuangYaSheet(showSheetState) } }
        } else {
            null
        }
        DriveAccountCard(
            account = account,
            quota = value,
            onClick = onCloud,
            onLongClick = onSheet
        )
    }

    private fun showGuangYaCloud(showCloudState: MutableState<Boolean>) {
        showCloudState.value = true
    }
    private fun showGuangYaSheet(showSheetState: MutableState<Boolean>) {
        showSheetState.value = true
    }
}
