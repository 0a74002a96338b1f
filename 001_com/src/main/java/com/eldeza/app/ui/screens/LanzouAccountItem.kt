/*
 * Shows the Lanzou account card. When logged in, a tap raises the cloud flag and a long press
 * raises the sheet flag; otherwise a tap calls the login callback and there is no long-press
 * action.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyGridItemScope.LanzouAccountItem(
    account: DriveAccount,
    showLanzouCloud: MutableState<Boolean>,
    onLanzouLogin: () -> Unit,
    showLanzouSheet: MutableState<Boolean>,
) {
    DriveAccountCard(
        account = account,
        onClick = if (account.isLoggedIn()) {
            // Remembering the lambda keeps the same instance across recompositions for this state
            // object.
            remember(showLanzouCloud) { { showLanzouCloud.value = true } }
        } else onLanzouLogin,
        onLongClick = if (account.isLoggedIn()) {
            remember { { showLanzouSheet.value = true } }
        } else null,
    )
}
