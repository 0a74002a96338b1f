/*
 * Draws a single C139 drive account card inside a lazy grid item, showing the C139 quota held by
 * the view model. Taps either call the login callback or raise one of two caller-owned flags, and
 * this class never clears a flag it has set.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel

class DriveC139AccountItem(
    private val account: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showC139Cloud: MutableState<Boolean>,
    private val onC139Login: () -> Unit,
    private val showC139Sheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The C139 quota is observed as Compose state, so any update from the view model
        // recomposes the card with the new figures.
        val c139Quota by driveQuotaViewModel.c139Quota.collectAsState()
        // Logged-in accounts open the cloud view on click and the sheet on long click; otherwise a click starts login.
        DriveAccountCard(
            account, quota = c139Quota,
            onClick = if (account.isLoggedIn()) remember(showC139Cloud) { { showC139Cloud.value = true } } else onC139Login,
            onLongClick = if (account.isLoggedIn()) remember { { showC139Sheet.value = true } } else null
        )
    }
}
