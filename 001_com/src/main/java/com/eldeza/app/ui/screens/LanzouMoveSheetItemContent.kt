/*
 * Renders each move-sheet list item as a ShareFileRow for the file at the given index, with a
 * folder action tied to that file.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel

/** Item content for the move sheet's file list: one row per file. */
class LanzouMoveSheetItemContent(
    private val itemsList: List<ShareFile>,
    private val viewModel: LanzouCloudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = itemsList[index]
        // Keying remember on viewModel and file rebuilds the action only when either changes, so
        // recompositions reuse it.
        ShareFileRow(file, remember(viewModel, file) { LanzouMoveFolderAction(viewModel, file) })
    }
}
