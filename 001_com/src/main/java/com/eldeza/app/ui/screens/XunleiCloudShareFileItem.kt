/*
 * Draws one row of a fixed ShareFile list as a ShareFileRow. It wires tap, long press and the more
 * button to click helpers that share the view model and the action-sheet flag. Multi-select mode
 * decides whether long press and more get callbacks at all, and the view model's selection set
 * decides the row's selected mark.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

/**
 * 迅雷网盘列表项：渲染单个 ShareFile 行。
 * 主/次操作回调仅在非多选模式下提供；各回调按 viewModel / file 用 remember 稳定化。
 */
internal class XunleiCloudShareFileItem(
    private val items: List<ShareFile>,
    private val viewModel: XunleiCloudViewModel,
    private val showActionSheet: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(parent: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        val itemMod = with(parent) { animateItemIfAllowed() }
        // 多选模式下不提供主/次操作，传 null。
        val primary = if (!viewModel.multiSelectMode) remember(viewModel, item) { XunleiCloudPrimaryClick(viewModel, item, showActionSheet) } else null
        val secondary = if (!viewModel.multiSelectMode) remember(viewModel, item) { XunleiCloudSecondaryClick(viewModel, item, showActionSheet) } else null
        // Tap is always wired, also in multi-select mode, where long press and more get null.
        ShareFileRow(
            file = item,
            onClick = remember(viewModel, item) { XunleiCloudItemClick(viewModel, item, showActionSheet) },
            onLongClick = primary,
            onMore = secondary,
            selected = item in viewModel.selected,
            multiSelectMode = viewModel.multiSelectMode,
            modifier = itemMod,
        )
    }
}
