/*
 * Labels the select-all toggle with 取消全选 when the selection count equals the loaded file count,
 * otherwise with 全选.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldeza.app.ui.viewmodel.QuarkCloudUiState
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/**
 * The state must be Loaded; any other state makes the cast throw ClassCastException.
 */
@Composable
private fun RowScope.SelectAllLabel(viewModel: QuarkCloudViewModel, state: QuarkCloudUiState) {
    Text(
        if (viewModel.selected.size == (state as QuarkCloudUiState.Loaded).files.size) "取消全选"
        else "全选"
    )
}
