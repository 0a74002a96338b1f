/*
 * Renders one cloud drive file row inside a lazy list, linking its click, long-press and more-menu
 * actions to the view model and reading selection state from it.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/**
 * 网盘文件列表项内容：按索引取出文件并渲染为 ShareFileRow。
 * 多选模式下不提供 onSelect/onMore 回调。
 */
class CloudDriveItemContent(
    private val items: List<ShareFile>,
    private val viewModel: QuarkCloudViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items; an out-of-range index throws.
        val file = items[index]
        val animateMod = scope.animateItemIfAllowed()
        val onSelect = if (!viewModel.multiSelectMode) {
            // Keyed on viewModel and file so recomposition reuses the same lambda until either
            // changes.
            remember(viewModel, file) { { viewModel.toggleSelect(file) } }
        } else null
        val onMore = if (!viewModel.multiSelectMode) {
            remember(viewModel, file) { { viewModel.openActions(file) } }
        } else null
        val onClick = remember(viewModel, file) { FileItemClick(viewModel, file) }
        // Selection uses containment in the view model's selected collection, so it depends on
        // ShareFile equality.
        val isSelected = viewModel.selected.contains(file)
        ShareFileRow(
            file = file,
            onClick = onClick,
            onLongClick = onSelect,
            onMore = onMore,
            selected = isSelected,
            multiSelectMode = viewModel.multiSelectMode,
            modifier = animateMod
        )
    }
}
