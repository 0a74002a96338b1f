/*
 * Draws one share-file row per LazyList index by looking up the file and remembering a click
 * handler built from it and the view model.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

/**
 * LazyList 里单条分享文件行的 itemContent：按索引取出文件并显示一行，
 * 点击回调随 viewModel 与文件一起记忆。
 */
internal class ShareFileItemContent(
    private val items: List<ShareFile>,
    private val viewModel: XunleiCloudViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // The handler is rebuilt only when viewModel or the file changes, so recompositions of the
        // same row reuse it.
        val cb = remember(viewModel, file) { ShareFileAction(viewModel, file) }
        ShareFileRow(file = file, onClick = cb)
    }
}
