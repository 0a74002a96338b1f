/*
 * Renders one row of a lazy list by looking up the ShareFile at the given index and binding its
 * handlers to the view model. Outside multi-select mode, tap and long press get handlers from
 * openFileActions and longPressFileActions. In multi-select mode both are null, which leaves only
 * the toggle handler. Handlers are kept with remember, keyed on the view model and the item.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel

class LanzouCloudItemContent(
    private val items: List<ShareFile>,
    private val viewModel: LanzouCloudViewModel,
    private val showActionSheet: MutableState<ShareFile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws.
        val item = items[index]
        val modifier = scope.animateItemIfAllowed()
        val onClick = if (!viewModel.multiSelectMode) remember(viewModel, item) { openFileActions(viewModel, item, showActionSheet) } else null
        val onLongClick = if (!viewModel.multiSelectMode) remember(viewModel, item) { longPressFileActions(viewModel, item, showActionSheet) } else null
        val onToggle = remember(viewModel, item) { toggleFileSelection(viewModel, item, showActionSheet) }
        val selected = viewModel.selected.contains(item)
        val multiSelectMode = viewModel.multiSelectMode
        ShareFileRow(
            file = item,
            onToggleSelect = onToggle,
            onClick = onClick,
            onLongClick = onLongClick,
            selected = selected,
            multiSelectMode = multiSelectMode,
            modifier = modifier
        )
    }
}
