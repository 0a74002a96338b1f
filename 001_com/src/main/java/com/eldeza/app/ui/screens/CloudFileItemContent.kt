/*
 * Builds one row of the lazy cloud file list from the ShareFile at the given index and routes its
 * taps to the view model. A click toggles selection in multi-select mode; otherwise it opens a
 * folder or downloads a file. Long press and the more button toggle the item's selection and raise
 * the action sheet.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.C139CloudViewModel

/**
 * Row content for one item of the cloud file list.
 */
internal class CloudFileItemContent(
    private val items: List<ShareFile>,
    private val viewModel: C139CloudViewModel,
    private val showActionSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must come from this same
        // items list.
        val f = items[index]
        ShareFileRow(
            file = f,
            onClick = {
                when {
                    viewModel.multiSelectMode -> viewModel.toggleSelect(f)
                    f.isFolder -> viewModel.navigateInto(f)
                    else -> viewModel.downloadFile(f)
                }
            },
            onLongClick = when {
                // No long-press handler is given in multi-select mode, so selection changes there
                // go through onClick instead.
                viewModel.multiSelectMode -> null
                else -> {
                    {
                        // The sheet flag is cleared, the item is toggled, and then the flag is
                        // set, so the sheet is raised after the selection change.
                        showActionSheet.value = false
                        viewModel.toggleSelect(f)
                        showActionSheet.value = true
                    }
                }
            },
            onMore = when {
                viewModel.multiSelectMode -> null
                else -> {
                    {
                        showActionSheet.value = false
                        viewModel.toggleSelect(f)
                        showActionSheet.value = true
                    }
                }
            },
            selected = viewModel.selected.contains(f),
            multiSelectMode = viewModel.multiSelectMode,
            modifier = scope.animateItemIfAllowed(),
        )
    }
}
