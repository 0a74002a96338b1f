/*
 * Renders the header of the cloud file list and switches on the view model's multiSelectMode flag
 * between a selection bar and a browsing bar with a breadcrumb. Both branches read files or
 * pathNames by casting state to Loaded, so the caller must only compose it for a Loaded state;
 * otherwise the cast throws ClassCastException. Clicks go to the view model, to onExit, or to the
 * caller-owned showCreateFolder flag.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.eldeza.app.ui.resolve.CrumbBar
import com.eldeza.app.ui.viewmodel.BaiduCloudUiState
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel

/**
 * 列表头部：多选时显示退出多选按钮、已选数量与全选按钮；否则显示返回按钮、标题与文件数量、新建文件夹、刷新，以及面包屑导航栏。
 */
@Suppress("FunctionName")
@Composable
internal fun BaiduCloudHeaderItem(
    viewModel: BaiduCloudViewModel,
    state: BaiduCloudUiState,
    onExit: () -> Unit,
    showCreateFolder: MutableState<Boolean>,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (viewModel.multiSelectMode) {
                IconButton(onClick = { viewModel.exitMultiSelect() }) { exitIcon() }
                Column(Modifier.weight(1f)) {
                    Text("已选 ${viewModel.selected.size} 项", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                    // Compares the selected count with the loaded file count. With 5 files and 5
                    // selected it shows the all-selected text; with 3 selected it shows the prompt
                    // to pick more.
                    Text(
                        if (viewModel.selected.size == (state as BaiduCloudUiState.Loaded).files.size) "已全选" else "点击选择更多文件",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Passes the whole loaded file list to toggleSelectAll. The button label comes
                // from selectAllLabel, which gets the same view model and state.
                TextButton(onClick = { viewModel.toggleSelectAll((state as BaiduCloudUiState.Loaded).files) }) {
                    selectAllLabel(viewModel, state)
                }
            } else {
                IconButton(onClick = onExit) { backIcon() }
                Column(Modifier.weight(1f)) {
                    Text("百度网盘", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("共 ${(state as BaiduCloudUiState.Loaded).files.size} 项", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Only sets the shared flag to true; showing the dialog is left to whoever reads
                // showCreateFolder.
                IconButton(onClick = { showCreateFolder.value = true }) { createFolderIcon() }
                IconButton(onClick = { viewModel.refresh() }) { refreshIcon() }
            }
        }
        // The breadcrumb shows only while browsing. The level value that CrumbBar reports goes
        // straight to navigateToLevel.
        if (!viewModel.multiSelectMode) {
            CrumbBar(
                "百度网盘",
                (state as BaiduCloudUiState.Loaded).pathNames,
                { viewModel.navigateToLevel(it) },
            )
        }
    }
}
