/*
 * Draws the Pan123 account as a grid card with quota from the view model. If isLoggedIn() is true,
 * tap and long press set showCloudState and showSheetState to true; otherwise tap calls
 * onPan123Login and long press is null.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

internal class DrivePan123ItemContent(
    private val pan123: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showCloudState: MutableState<Boolean>,
    private val onPan123Login: () -> Unit,
    private val showSheetState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        val account = pan123
        // collectAsState recomposes this card on each new quota; a null quota reaches the card as
        // is.
        val value = driveQuotaViewModel.pan123Quota.collectAsState().value as QuotaInfo?
        val onCloud: () -> Unit = if (pan123.isLoggedIn()) {
            // Keyed on showCloudState, so the same lambda survives recompositions until another
            // state object arrives.
            remember(showCloudState) { { showPan123Cloud(showCloudState) } }
        } else {
            onPan123Login
        }
        val onSheet: (() -> Unit)? = if (pan123.isLoggedIn()) {
            // With no keys, the first lambda made here is kept.
            remember { { showPan123Sheet(showSheetState) } }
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

    private fun showPan123Cloud(showCloudState: MutableState<Boolean>) {
        showCloudState.value = true
    }
    private fun showPan123Sheet(showSheetState: MutableState<Boolean>) {
        showSheetState.value = true
    }
}
