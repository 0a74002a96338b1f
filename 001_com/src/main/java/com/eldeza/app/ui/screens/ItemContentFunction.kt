/*
 * Renders one lazy-list row per index, casting the item to ShareFile and routing row gestures to
 * the view model. onClick checks multiSelectMode when tapped: in that mode it toggles selection,
 * otherwise it opens a folder, or for a file opens its actions and sets showActionSheet to true.
 * onLongClick and onMore are chosen at composition and are null while multi-selecting.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.UCCoudViewModel

/**
 * 列表逐项渲染：把 `items[i]` 画成一行 ShareFileRow，
 * 非多选模式下才提供长按和更多操作回调。
 */
internal class ItemContentFunction(
    private val items: List<Any>,
    private val viewModel: UCCoudViewModel,
    private val showActionSheet: MutableState<Boolean?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the item at index i is not a ShareFile.
        val f = items[i] as ShareFile
        val placement = scope.animateItemIfAllowed()
        ShareFileRow(
            file = f,
            onClick = { if (viewModel.multiSelectMode) viewModel.toggleSelect(f) else if (f.isdir) viewModel.openFolder(f) else { viewModel.openActions(f); showActionSheet.value = true } },
            onLongClick = if (!viewModel.multiSelectMode) ({ viewModel.toggleSelect(f) }) else null,
            onMore = if (!viewModel.multiSelectMode) ({ viewModel.openActions(f); showActionSheet.value = true }) else null,
            selected = viewModel.selected.contains(f),
            multiSelectMode = viewModel.multiSelectMode,
            modifier = placement,
        )
    }
}
