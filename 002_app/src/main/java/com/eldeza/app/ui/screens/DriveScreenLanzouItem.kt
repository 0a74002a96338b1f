/*
 * Draws the Lanzou account card in a lazy grid cell, without quota.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DriveScreenLanzouItem(
    private val lanzou: DriveAccount,
    private val showLanzouCloud: MutableState<Boolean>,
    private val onLanzouLogin: () -> Unit,
    private val showLanzouSheet: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        item: LazyGridItemScope
    ) {
            // Logged in, a tap raises showLanzouCloud and a long press raises showLanzouSheet;
            // logged out, a tap starts login and onLongClick gets null.
            DriveAccountCard(
                account = lanzou,
                onClick = if (lanzou.isLoggedIn()) { { showLanzouCloud.value = true } } else onLanzouLogin,
                onLongClick = if (lanzou.isLoggedIn()) { { showLanzouSheet.value = true } } else null
            )
    }
}
