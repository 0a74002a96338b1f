/*
 * Draws the header of the cloud file list as one lazy-list item, and switches layout on
 * model.multiSelectMode. In multi-select mode it shows the selection count, an all-selected hint
 * and a select-all toggle. Otherwise it shows back, title, total count, create-folder and refresh
 * actions, then a breadcrumb bar. Every branch casts state to LanzouCloudUiState.Loaded, so the
 * caller must emit this item only while that state is loaded.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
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
import com.eldeza.app.ui.viewmodel.LanzouCloudUiState
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel

/**
 * 头部区域（返回按钮、标题、操作按钮、面包屑导航）
 */
@Composable
internal fun LazyItemScope.LanzouCloudHeaderItem(
    state: LanzouCloudUiState,
    onExit: () -> Unit,
    showCreateFolder: MutableState<Boolean>,
    model: LanzouCloudViewModel
) {
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (model.multiSelectMode) {
                IconButton(onClick = { model.exitMultiSelect() }) {
                    Icon(Icons.Default.Close, contentDescription = "退出多选")
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "已选 ${model.selected.size} 项",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium
                    )
                    // Only the counts are compared, so 3 selected out of 3 files shows the
                    // all-selected text, and 2 of 3 shows the prompt to pick more.
                    Text(
                        text = if (model.selected.size == (state as LanzouCloudUiState.Loaded).files.size) "已全选" else "点击选择更多文件",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The whole loaded file list is handed over, so toggleSelectAll decides between
                // selecting everything and clearing.
                TextButton(onClick = { model.toggleSelectAll((state as LanzouCloudUiState.Loaded).files) }) {
                    Text("全选")
                }
            } else {
                IconButton(onClick = onExit) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "蓝奏云", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(text = "共 ${(state as LanzouCloudUiState.Loaded).files.size} 项", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // This only sets the caller-owned flag to true; nothing in this item sets it back
                // to false.
                IconButton(onClick = { showCreateFolder.value = true }) {
                    Icon(Icons.Default.CreateNewFolder, contentDescription = "新建文件夹")
                }
                IconButton(onClick = { model.refresh() }) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新")
                }
            }
        }
        // Breadcrumbs appear only outside multi-select. The root label goes first, then pathNames,
        // and the value CrumbBar reports for a tap goes to navigateToLevel.
        if (!model.multiSelectMode) {
            CrumbBar(
                "蓝奏云",
                (state as LanzouCloudUiState.Loaded).pathNames,
                { model.navigateToLevel(it) }
            )
        }
    }
}
