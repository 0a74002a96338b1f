/*
 * Builds a composable row for items[index] whose click passes that entry to
 * viewModel.openMoveFolder.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel

internal fun MoveSheetItemContent(items: List<ShareFile>, viewModel: Pan115CloudViewModel, scope: LazyItemScope, index: Int) = @Composable {
    // The index must be within items' bounds, or this lookup throws.
    val item = items[index]
    ShareFileRow(
        item,
        { viewModel.openMoveFolder(item) },
    )
}
