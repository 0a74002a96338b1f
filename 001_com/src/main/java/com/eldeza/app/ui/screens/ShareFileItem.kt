/*
 * Draws the row for a list index: fetches that file and hands it, with a view-model click action,
 * to ShareFileRow.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel

class ShareFileItem(
    private val items: List<ShareFile>,
    private val viewModel: Pan123CloudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Keyed on view model and file, so recomposition reuses one action until either changes.
        val onClick = remember(viewModel, file) { ShareFileClickAction(viewModel, file) }
        ShareFileRow(file, onClick)
    }
}
