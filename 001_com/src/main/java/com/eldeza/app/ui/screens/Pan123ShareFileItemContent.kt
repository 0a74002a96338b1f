/*
 * Renders one ShareFile row of a lazy list by index. It wires the row's callbacks to small action
 * objects bound to the view model, the file and the shared action-sheet flag.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel

/** LazyColumn 中逐条渲染 ShareFile 行 */
internal class Pan123ShareFileItemContent(
    private val items: List<Any?>,
    private val viewModel: Pan123CloudViewModel,
    private val showActionSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a ShareFile.
        val file = items[index] as ShareFile

        val animMod = scope.animateItemIfAllowed()
        // 多选模式下不提供这两个回调
        val handleClick = if (!viewModel.multiSelectMode) {
            // remember keyed on viewModel and file reuses the action across recompositions until
            // either changes.
            remember(viewModel, file) { ShareFileTapAction(viewModel, file, showActionSheet) }
        } else null
        val handleMenuClick = if (!viewModel.multiSelectMode) {
            remember(viewModel, file) { ShareFileMenuAction(viewModel, file, showActionSheet) }
        } else null
        // Long press and select toggle share one action and stay set in multi-select mode, unlike
        // tap and menu.
        val handleLongPress = remember(viewModel, file) { ShareFileLongPressAction(viewModel, file, showActionSheet) }
        // Membership relies on ShareFile equality within the selected collection.
        val isSelected = file in viewModel.selected
        val isMultiSelectMode = viewModel.multiSelectMode
        ShareFileRow(
            file = file, selected = isSelected, multiSelectMode = isMultiSelectMode,
            onClick = handleClick, onMore = handleMenuClick, onLongClick = handleLongPress, onToggleSelect = handleLongPress,
            modifier = animMod,
        )
    }
}
