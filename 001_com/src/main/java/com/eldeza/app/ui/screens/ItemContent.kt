/*
 * Renders one lazy-list row by casting the item at index i to ShareFile and passing it to
 * ShareFileRow. The click, long-press and menu callbacks are built from menuAction,
 * longPressAction and clickAction, using the view model and the action-sheet state. While the view
 * model is in multi-select mode, long-press and menu are null and only the click callback is
 * passed. The row's selected flag is whether the view model's selection contains this file.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel

class ItemContent(
    private val items: List<Any?>,
    private val viewModel: Pan115CloudViewModel,
    private val showActionSheet: MutableState<ShareFile?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Any item that is not a ShareFile makes this cast throw.
        val file = items[i] as ShareFile
        val modifier = scope.animateItemIfAllowed()
        // Menu and long-press actions are only offered outside multi-select mode
        val menu = if (!viewModel.multiSelectMode) {
            // Keyed on the view model and file, the remembered callbacks are rebuilt when either
            // changes.
            remember(viewModel, file) { menuAction(viewModel, file, showActionSheet) }
        } else null
        val longPress = if (!viewModel.multiSelectMode) {
            remember(viewModel, file) { longPressAction(viewModel, file, showActionSheet) }
        } else null
        val contains = viewModel.selected.contains(file)
        val multiSelectMode = viewModel.multiSelectMode
        ShareFileRow(
            file = file,
            onClick = remember(viewModel, file) { clickAction(viewModel, file, showActionSheet) },
            onLongClick = longPress,
            onMore = menu,
            selected = contains,
            multiSelectMode = multiSelectMode,
            modifier = modifier
        )
    }

}
