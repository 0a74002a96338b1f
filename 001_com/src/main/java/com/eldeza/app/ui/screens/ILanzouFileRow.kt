/*
 * Draws the list row at a given index and connects its gestures to the view model. Outside
 * multi-select mode, a tap calls enterFolder. A long press on a file that is not a folder also
 * stores it as actionTarget and raises showActionSheet. In multi-select mode both handlers are
 * null, so only the toggle callback acts.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.ILanzouCloudViewModel

class ILanzouFileRow(
    val items: List<ShareFile>,
    val viewModel: ILanzouCloudViewModel,
    val showActionSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must be within items.
        val file = items[index]
        ShareFileRow(
            file = file,
            // 多选模式下不提供单项操作
            onClick = if (!viewModel.multiSelectMode) {
                // The file is a remember key, so a different file at this index gets a new lambda.
                remember(viewModel, file) {
                    {
                        viewModel.enterFolder(file)
                    }
                }
            } else null,
            onLongClick = if (!viewModel.multiSelectMode) {
                remember(viewModel, file) {
                    {
                        // A long press on a folder does nothing.
                        if (!file.isFolder) {
                            // actionTarget is set before the sheet flag is raised, so the sheet
                            // opens with the file already chosen.
                            viewModel.actionTarget = file
                            showActionSheet.value = true
                        }
                    }
                }
            } else null,
            selected = file in viewModel.selected,
            multiSelectMode = viewModel.multiSelectMode,
            onToggleSelect = remember(viewModel, file) {
                {
                    viewModel.toggleSelect(file)
                }
            },
            modifier = item.animateItemIfAllowed()
        )
    }
}
