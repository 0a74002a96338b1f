/*
 * Draws one move-sheet row: it looks up the file at the given index and passes it to ShareFileRow
 * along with a move action for that file.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.C139CloudViewModel

class C139MoveSheetItemContent(private val items: List<ShareFile>, private val viewModel: C139CloudViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        ShareFileRow(
            file,
            remember(viewModel, file) { C139MoveSheetFileAction(viewModel = viewModel, file = file) },
        )
    }
}
