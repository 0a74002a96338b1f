package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.UCCoudViewModel

internal class ItemsContent(
    private val items: List<ShareFile>,
    private val viewModel: UCCoudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, otherwise this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // The click action is kept across recompositions until the view model or the item changes.
        val onClick = remember(viewModel, item) { MoveFolderAction(viewModel, item) }
        // The row receives the same remembered action on each recomposition while viewModel and
        // item stay unchanged.
        ShareFileRow(item, onClick)
    }
}
