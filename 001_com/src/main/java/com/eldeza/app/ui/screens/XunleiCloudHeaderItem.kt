/*
 * Renders the header item at the top of the cloud file list, choosing between two layouts from the
 * view model's multiSelectMode flag. In multi-select mode it shows a close button, the number of
 * selected files and a select-all toggle. Otherwise it shows a back button that calls onExit, the
 * total file count, create-folder and refresh buttons, and a breadcrumb bar under the row. Each
 * branch reads files or pathNames by casting state to XunleiCloudUiState.Loaded, so callers must
 * pass only a loaded state or the cast throws.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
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
import com.eldeza.app.ui.viewmodel.XunleiCloudUiState
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

/**
 * Header item of the cloud file list: title bar with selection info and actions,
 * followed by the breadcrumb bar when not in multi-select mode.
 */
@Composable
internal fun LazyItemScope.XunleiCloudHeaderItem(
    viewModel: XunleiCloudViewModel,
    state: XunleiCloudUiState,
    onExit: () -> Unit,
    showCreateFolder: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The same flag is read again before the breadcrumb bar, so the breadcrumb appears
            // exactly when the normal title row does.
            if (viewModel.multiSelectMode) {
                IconButton(onClick = { viewModel.exitMultiSelect() }) {
                    Icon(Icons.Default.Close, contentDescription = "退出多选模式")
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "已选 ${viewModel.selected.size} 项",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Decides "all selected" by comparing counts only. For example, 3 selected of
                    // 3 files shows the all-selected text, while 2 of 3 shows the hint to pick
                    // more. With zero files and zero selected, the counts also match and the
                    // header reads as all selected.
                    Text(
                        text = if (viewModel.selected.size == (state as XunleiCloudUiState.Loaded).files.size) "已全选" else "点击选择更多文件",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Passes the whole loaded list so the view model can select or clear every file,
                // and XunleiCloudSelectAllContent draws the button label.
                TextButton(onClick = {
                    viewModel.toggleSelectAll((state as XunleiCloudUiState.Loaded).files)
                }) {
                    XunleiCloudSelectAllContent(viewModel, state)
                }
            } else {
                IconButton(onClick = { onExit() }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "返回网盘列表")
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "迅雷网盘",
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Counts every entry in the loaded list, with no separate count of folders and
                    // files.
                    Text(
                        text = "共 ${(state as XunleiCloudUiState.Loaded).files.size} 项",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Only sets the shared flag to true; whoever reads showCreateFolder has to reset
                // it.
                IconButton(onClick = { showCreateFolder.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = "创建文件夹")
                }
                IconButton(onClick = { viewModel.refresh() }) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新")
                }
            }
        }
        // Passes the root label and the loaded pathNames to CrumbBar, and the callback forwards
        // the tapped level to navigateToLevel.
        if (!viewModel.multiSelectMode) {
            CrumbBar(
                "迅雷网盘",
                (state as XunleiCloudUiState.Loaded).pathNames,
                { level -> viewModel.navigateToLevel(level) },
            )
        }
    }
}
