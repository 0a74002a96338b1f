/*
 * Draws one lazy list row per index: it picks a ShareFile from the captured list and sends that
 * row's click to cloudFileMoveAction along with the view model.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/**
 * 移动目录列表的单项内容：按下标取出 ShareFile 渲染为 ShareFileRow，回调交给 viewModel 处理。
 */
@Suppress("unused")
private class MoveStepItemContent(
    private val items: List<ShareFile>,
    private val viewModel: QuarkCloudViewModel,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // The index must be within items, or the lookup throws.
        val f = items[i]
        // The lambda captures f, so each row's click acts on that row's own file.
        ShareFileRow(file = f, onClick = { cloudFileMoveAction(viewModel, f) })
    }
}
