/*
 * Draws the Quark account card with its quota in a lazy grid cell.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

class DriveScreenQuarkItem(
    private val quark: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showCloud: MutableState<Boolean>,
    private val onQuarkLogin: () -> Unit,
    private val showQuarkSheet: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        item: LazyGridItemScope
    ) {
            // collectAsState subscribes to quarkQuota, so each new value recomposes this card.
            val quarkQuotaValue = driveQuotaViewModel.quarkQuota.collectAsState().value
            // Logged in, a tap sets showCloud and a long press sets showQuarkSheet to true; logged
            // out, a tap calls onQuarkLogin and onLongClick gets null.
            DriveAccountCard(
                account = quark,
                quota = quarkQuotaValue,
                onClick = if (quark.isLoggedIn()) { { showCloud.value = true } } else onQuarkLogin,
                onLongClick = if (quark.isLoggedIn()) { { showQuarkSheet.value = true } } else null
            )
    }
}
