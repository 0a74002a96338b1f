/*
 * Draws the header of a cloud-drive file list as one lazy-list item, with a browsing toolbar or a
 * multi-select toolbar depending on the view model's multiSelectMode flag. Each button calls a
 * small private helper, which either calls the view model or sets the caller-owned dialog flag, so
 * no state is kept in this class. The state must be the Loaded variant, because file counts and
 * path names are read through casts.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.eldeza.app.ui.resolve.CrumbBar
import com.eldeza.app.ui.viewmodel.UCCloudUiState
import com.eldeza.app.ui.viewmodel.UCCoudViewModel

/**
 * state is fixed for each instance, so a newer state only shows after a new instance is built;
 * model properties are read again on each composition.
 */
class UCCoudItemContent(
    private val model: UCCoudViewModel,
    private val state: UCCloudUiState,
    private val onExit: () -> Unit,
    private val showCreateFolder: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // ── 工具栏 + 路径面包屑 ──────────────────────────
            androidx.compose.foundation.layout.Column(
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    // Multi-select mode shows the selection count and a select-all button; the
                    // other mode shows back, total count, new-folder and refresh buttons, plus the
                    // breadcrumb below.
                    if (model.multiSelectMode) {
                        androidx.compose.material3.IconButton(onClick = { exitMultiSelect(model) }) {
                            androidx.compose.material3.Icon(Icons.Default.Close, contentDescription = "退出多选")
                        }
                        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                            androidx.compose.material3.Text("已选 ${model.selected.size} 项", fontWeight = androidx.compose.ui.text.font.FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
                            // Compares the selection size with the loaded file count: with 5
                            // files, 5 selected shows the all-selected text and 4 selected shows
                            // the hint to pick more. The cast throws ClassCastException if state
                            // is not Loaded.
                            androidx.compose.material3.Text(
                                if (model.selected.size == (state as UCCloudUiState.Loaded).files.size) "已全选" else "点击选择更多文件",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        androidx.compose.material3.TextButton(onClick = { toggleSelectAll(model, state) }) {
                            androidx.compose.material3.Text("全选")
                        }
                    } else {
                        androidx.compose.material3.IconButton(onClick = onExit) {
                            androidx.compose.material3.Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                        }
                        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                            androidx.compose.material3.Text(
                                "UC网盘",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            )
                            androidx.compose.material3.Text(
                                "共 ${(state as UCCloudUiState.Loaded).files.size} 项",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        androidx.compose.material3.IconButton(onClick = { showCreateFolderDialog(showCreateFolder) }) {
                            androidx.compose.material3.Icon(Icons.Default.CreateNewFolder, contentDescription = "新建文件夹")
                        }
                        androidx.compose.material3.IconButton(onClick = { refresh(model) }) {
                            androidx.compose.material3.Icon(Icons.Default.Refresh, contentDescription = "刷新")
                        }
                    }
                }

                if (!model.multiSelectMode) {
                    // The breadcrumb gets the root label and the loaded path names, and each
                    // tapped crumb's level index goes straight to navigateToLevel.
                    CrumbBar("UC网盘", (state as UCCloudUiState.Loaded).pathNames, { navigateToLevel(model, it) })
                }
            }

        }
    }

    private fun refresh(model: UCCoudViewModel) { model.refresh() }
    private fun navigateToLevel(model: UCCoudViewModel, level: Int) { model.navigateToLevel(level) }

    /**
     * Only sets the shared flag to true; setting it back to false is left to the code that owns
     * the state.
     */
    private fun showCreateFolderDialog(showCreateFolder: MutableState<Boolean>) {
        showCreateFolder.value = true
    }


    private fun exitMultiSelect(model: UCCoudViewModel) {
        model.exitMultiSelect()
    }

    /**
     * Uses the same constructor state as the count text, so the list toggled is the one whose size
     * is shown.
     */
    private fun toggleSelectAll(model: UCCoudViewModel, state: UCCloudUiState) {
        model.toggleSelectAll((state as UCCloudUiState.Loaded).files)
    }
}
