/*
 * Draws one lazy-list row by index. It looks up the file in the captured list and shows it as a
 * ShareFileRow.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

private class BatchMoveItemContent(
    private val items: List<ShareFile>,
    private val viewModel: QuarkCloudViewModel,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        ShareFileRow(
            file = file,
            onClick = { viewModel.openMoveFolder(file) },
        )
    }
}
