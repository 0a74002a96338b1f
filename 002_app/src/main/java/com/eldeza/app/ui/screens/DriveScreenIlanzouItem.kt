/*
 * Draws the iLanzou account card with its quota in a lazy grid cell.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

class DriveScreenIlanzouItem(
    private val ilanzou: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showILanzouCloud: MutableState<Boolean>,
    private val onILanzouLogin: () -> Unit,
    private val showILanzouSheet: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        item: LazyGridItemScope
    ) {
            // collectAsState subscribes to the quota flow, so each new value recomposes this card.
            val q = driveQuotaViewModel.ilanzouQuota.collectAsState().value
            // Logged in, a tap raises showILanzouCloud and a long press raises showILanzouSheet;
            // logged out, a tap starts login and onLongClick gets null.
            DriveAccountCard(
                account = ilanzou,
                quota = q,
                onClick = if (ilanzou.isLoggedIn()) { { showILanzouCloud.value = true } } else onILanzouLogin,
                onLongClick = if (ilanzou.isLoggedIn()) { { showILanzouSheet.value = true } } else null
            )
    }
}
