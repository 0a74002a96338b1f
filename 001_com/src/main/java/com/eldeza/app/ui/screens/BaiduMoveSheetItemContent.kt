/*
 * Renders one folder row of the move sheet list. Tapping the row calls openMoveFolder through an
 * OpenMoveFolderAction that is remembered per view model and folder, so recomposition keeps the
 * same click handler.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel

class BaiduMoveSheetItemContent(
    private val items: List<ShareFile>,
    private val viewModel: BaiduCloudViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dir = items[index]
        ShareFileRow(
            dir,
            remember(viewModel, dir) { OpenMoveFolderAction(viewModel, dir) },
        )
    }
}
