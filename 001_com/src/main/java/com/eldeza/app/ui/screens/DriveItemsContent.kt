/*
 * Draws the account at position index in items as a card, passing only the account and
 * scope.animateItemIfAllowed() as its modifier; an out-of-range index throws.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.ui.theme.animateItemIfAllowed

internal class DriveItemsContent(
    private val items: List<DriveAccount>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val account = items.get(index)
        DriveAccountCard(
            account = account,
            modifier = scope.animateItemIfAllowed()
        )
    }
}
