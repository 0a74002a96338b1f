/*
 * Renders one row of the cloud file list for a lazy-list index, and routes taps by the view
 * model's multi-select state. In multi-select mode, a tap toggles the file's selection. Otherwise,
 * a tap on a folder opens it, and a tap on a file records it with setActionTarget and then opens
 * the action sheet through the shared showActionSheet flag.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel

class BaiduCloudFileItemContent(
    private val items: List<ShareFile>,
    private val viewModel: BaiduCloudViewModel,
    private val showActionSheet: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        ShareFileRow(
            f,
            remember(viewModel, f) {
                {
                    if (viewModel.multiSelectMode) {
                        viewModel.toggleSelect(f)
                    } else if (f.isdir) {
                        viewModel.openDir(f)
                    } else {
                        // The target is recorded before the shared flag opens the sheet.
                        viewModel.setActionTarget(f)
                        showActionSheet.value = true
                    }
                }
            },
            modifier = scope.animateItemIfAllowed(),
            // Per-row actions are hidden while several files are being selected; a long press
            // starts multi-select with this row.
            onLongClick = if (viewModel.multiSelectMode) {
                null
            } else {
                remember(viewModel, f) { { viewModel.toggleSelect(f) } }
            },
            onMore = if (viewModel.multiSelectMode) {
                null
            } else {
                remember(viewModel, f) {
                    {
                        viewModel.setActionTarget(f)
                        showActionSheet.value = true
                    }
                }
            },
            selected = f in viewModel.selected,
            multiSelectMode = viewModel.multiSelectMode,
        )
    }
}
