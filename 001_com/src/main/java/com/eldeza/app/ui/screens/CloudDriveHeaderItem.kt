/*
 * Builds the header shown above the cloud drive file list, switching between a selection header
 * and a browsing header based on the view model's multi-select flag. The loaded state supplies the
 * file count and path names. The view model supplies the current selection and receives the user
 * actions: leaving selection, toggling select-all, refreshing and jumping to a path level.
 * Creating a folder is signalled only by setting the create-folder flag shared with the caller.
 * The icons and the select-all label are split into private composables in the companion object.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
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
import com.eldeza.app.ui.viewmodel.QuarkCloudUiState
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/**
 * Header item of the cloud drive list: a title row whose actions depend on
 * multi-select mode, followed by the breadcrumb bar when not selecting.
 */
internal class CloudDriveHeaderItem(
    private val viewModel: QuarkCloudViewModel,
    private val uiState: QuarkCloudUiState.Loaded,
    private val onExit: () -> Unit,
    private val showCreateFolder: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // In the selection branch the back arrow leaves selection mode rather than calling
                // onExit, so the same arrow icon does different things in the two branches.
                if (viewModel.multiSelectMode) {
                    IconButton(
                        onClick = { viewModel.exitMultiSelect() },
                    ) {
                        CloudDriveHeaderItem.CancelSelectionIcon()
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        // The count shown is viewModel.selected.size, whatever the selection
                        // currently holds.
                        Text(
                            text = "已选 ${viewModel.selected.size} 项",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                        )
                        // Full selection is judged by count alone. With 3 files and 3 selected,
                        // the subtitle says all are selected. With 2 selected, it prompts the user
                        // to pick more.
                        Text(
                            text = if (viewModel.selected.size == uiState.files.size) "已全选" else "点击选择更多文件",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Passes the loaded file list so the view model can select or clear all of it.
                    // The button label below uses the same count test as the subtitle.
                    TextButton(
                        onClick = { viewModel.toggleSelectAll(uiState.files) },
                    ) {
                        CloudDriveHeaderItem.SelectAllLabel(viewModel, uiState)
                    }
                } else {
                    // The browsing branch hands the back press straight to the caller's onExit,
                    // leaving the view model untouched.
                    IconButton(
                        onClick = onExit,
                    ) {
                        CloudDriveHeaderItem.BackIcon()
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "夸克网盘",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = "共 ${uiState.files.size} 项",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // This only ever sets the flag to true; nothing in this header resets it to
                    // false.
                    IconButton(
                        onClick = { showCreateFolder.value = true },
                    ) {
                        CloudDriveHeaderItem.CreateFolderIcon()
                    }
                    IconButton(
                        onClick = { viewModel.refresh() },
                    ) {
                        CloudDriveHeaderItem.RefreshIcon()
                    }
                }
            }
            // The breadcrumb bar is hidden during selection, so the path cannot be changed from
            // this header while items are selected.
            if (!viewModel.multiSelectMode) {
                // Takes the root label, the loaded path names and a method reference that receives
                // the level the user picks.
                CrumbBar(
                    "夸克网盘",
                    uiState.pathNames,
                    viewModel::navigateToLevel,
                )
            }
        }
    }

    companion object {
        @Composable
        private fun CancelSelectionIcon() {
            Icon(Icons.Default.ArrowBack, contentDescription = "取消多选")
        }

        @Composable
        private fun SelectAllLabel(viewModel: QuarkCloudViewModel, uiState: QuarkCloudUiState.Loaded) {
            // Uses the same count comparison as the subtitle: equal counts offer to clear
            // everything, and any other count offers to select all.
            Text(if (viewModel.selected.size == uiState.files.size) "全不选" else "全选")
        }

        @Composable
        private fun BackIcon() {
            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
        }

        @Composable
        private fun CreateFolderIcon() {
            Icon(Icons.Default.Add, contentDescription = "新建文件夹")
        }

        @Composable
        private fun RefreshIcon() {
            Icon(Icons.Default.Refresh, contentDescription = "刷新")
        }
    }
}
