package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import com.eldeza.app.ui.viewmodel.C139CloudUiState
import com.eldeza.app.ui.viewmodel.C139CloudViewModel

/**
 * Cloud list top bar (multi-select + normal mode).
 */
@Composable
internal fun LazyItemScope.CloudTopBarContent(
    viewModel: C139CloudViewModel,
    state: C139CloudUiState.Loaded,
    onExit: () -> Unit,
    createFolderState: MutableState<Boolean>,
) {
    // The outer Column stacks the action row above the breadcrumb bar, so both take the full width
    // given by the list item.
    Column(modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The viewModel.multiSelectMode flag picks which controls are drawn, and the same flag
        // later hides the CrumbBar, so both checks must change together.
        if (viewModel.multiSelectMode) {
            // Close leaves multi-select through exitMultiSelect instead of onExit, so the screen
            // stays open and only the selection mode ends.
            IconButton(onClick = { viewModel.exitMultiSelect() }) { Icon(Icons.Filled.Close, "取消") }
            // weight(1f) gives this text column all the width left after the icon buttons, which
            // pushes the trailing button to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    "已选 ${viewModel.selected.size} 项",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium
                )
                // "All selected" is decided only by comparing counts: 5 selected of 5 files counts
                // as all, and 0 selected of 0 files does too.
                Text(
                    if (viewModel.selected.size == state.files.size) "已全选" else "点击选择更多文件",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // toggleSelectAll gets the current file list, and its label uses the same count test
            // as the subtitle above, so both switch together.
            TextButton(onClick = { viewModel.toggleSelectAll(state.files) }) {
                Text(
                    if (viewModel.selected.size == state.files.size) "取消全选" else "全选",
                    color = MaterialTheme.colorScheme.primary
                )
            }
        } else {
            // In normal mode the back arrow calls onExit, which leaves the choice of what exiting
            // does to the caller.
            IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "退出") }
            Column(Modifier.weight(1f)) {
                Text(
                    "139网盘",
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // The subtitle counts the entries of the loaded level, for example 12 items in
                // state.files gives "共 12 项".
                Text(
                    "共 ${state.files.size} 项",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // This only sets the caller-owned createFolderState flag to true; nothing here shows a
            // dialog or sets the flag back to false.
            IconButton(onClick = { createFolderState.value = true }) {
                Icon(Icons.Filled.CreateNewFolder, "新建文件夹")
            }
            IconButton(onClick = { viewModel.refresh() }) {
                Icon(Icons.Filled.Refresh, "刷新")
            }
        }
    }
    if (!viewModel.multiSelectMode) {
        // CrumbBar gets the root label plus state.pathNames, and the level it reports on a tap
        // goes straight to navigateToLevel.
        CrumbBar(
            rootName = "139网盘",
            pathNames = state.pathNames,
            onNavigate = { viewModel.navigateToLevel(it) },
        )
    }
}
}
