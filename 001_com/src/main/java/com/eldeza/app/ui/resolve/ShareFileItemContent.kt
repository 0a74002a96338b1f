/*
 * Builds one row of a lazy share-file list from the item at index and hands it to ShareFileRow
 * with three callbacks. Save and long-press are offered only outside multi-select mode, and save
 * also needs canSave. Tapping always goes through baiduLimitFileAction, which receives the three
 * shared dialog states.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.ResolveViewModel

@Composable
internal fun LazyItemScope.ShareFileItemContent(
    items: List<ShareFile>,
    viewModel: ResolveViewModel,
    fileBadge: (@Composable (ShareFile) -> Unit)?,
    baiduLimitDismissed: MutableState<Boolean>,
    pendingBaiduAction: MutableState<(() -> Unit)?>,
    showBaiduLimitDialog: MutableState<Boolean>,
    index: Int,
) {
    run {
        // index must lie within items, or this lookup throws.
        val f = items[index]
        val animMod = animateItemIfAllowed()

        // The view model and file are the remember keys, so recomposition reuses the same lambda
        // until either one changes.
        val onSaveAction: (() -> Unit)? = if (!viewModel.multiSelectMode && viewModel.canSave) {
            remember(viewModel, f) { saveFileAction(viewModel, f) }
        } else {
            null
        }
        val onSelectAction: (() -> Unit)? = if (!viewModel.multiSelectMode) {
            remember(viewModel, f) { selectFileAction(viewModel, f) }
        } else {
            null
        }
        val isSelected = viewModel.selected.contains(f)
        val batchMode = viewModel.multiSelectMode
        val fileBadgeContent: (@Composable () -> Unit)? =
            fileBadge?.let { badgeContent -> @Composable { badgeContent(f) } }

        // The dialog states are not remember keys, so this lambda keeps the state objects it
        // captured when it was first built.
        val onClickAction = remember(viewModel, f) {
            baiduLimitFileAction(
                viewModel,
                f,
                baiduLimitDismissed,
                pendingBaiduAction,
                showBaiduLimitDialog
            )
        }

        ShareFileRow(
            file = f,
            onClick = onClickAction,
            onSave = onSaveAction,
            onLongClick = onSelectAction,
            selected = isSelected,
            multiSelectMode = batchMode,
            badge = fileBadgeContent,
            modifier = animMod
        )
    }
}
