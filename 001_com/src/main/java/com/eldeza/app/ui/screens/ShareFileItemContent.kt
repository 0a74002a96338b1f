/*
 * Renders one lazy-list row for the ShareFile at a given index and picks its handlers from the
 * view model's multi-select mode. Outside multi-select, tap and long-press each get an action
 * object; inside it, both are null. The more button gets an action in either mode. The row shows
 * as selected when the view model's selected collection contains the file.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel

private class ShareFileItemContent(
    private val items: List<Any>,
    private val viewModel: GuangYaCloudViewModel,
    private val showActionSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at this index must be a ShareFile; any other type makes this cast throw
        // ClassCastException.
        val f = items[index] as ShareFile
        ShareFileRow(
            file = f,
            onClick = if (!viewModel.multiSelectMode) {
                ShareFileTapAction(
                    viewModel = viewModel,
                    file = f,
                    showActionSheet = showActionSheet,
                )
            } else {
                null
            },
            onLongClick = if (!viewModel.multiSelectMode) {
                ShareFileLongPressAction(
                    viewModel = viewModel,
                    file = f,
                    showActionSheet = showActionSheet,
                )
            } else {
                null
            },
            onMore = ShareFileSkipAction(
                viewModel = viewModel,
                file = f,
                showActionSheet = showActionSheet,
            ),
            selected = viewModel.selected.contains(f),
            multiSelectMode = viewModel.multiSelectMode,
            modifier = animateItemIfAllowed(scope),
        )
    }
}
