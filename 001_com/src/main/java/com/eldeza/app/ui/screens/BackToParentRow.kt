package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.ui.resolve.BackToParentItem
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/** 返回上级的列表项：交由 BackToParentItem 渲染。 */
@Composable
internal fun LazyItemScope.BackToParentRow(
    viewModel: QuarkCloudViewModel,
) = BackToParentItem({ viewModel.back() })
