/*
 * Draws the 115 cloud file list's top bar inside a lazy list item. It switches between a
 * multi-select header and a normal header with a breadcrumb, based on the view model's
 * multiSelectMode flag. Display values come from model.selected and from the Loaded state's files
 * and pathNames. Taps go to view-model actions, to the caller's onExit, or to the shared
 * showCreateFolder flag. Each branch casts state to Loaded, so the caller must only place this
 * item while state is Loaded.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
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

import com.eldeza.app.ui.resolve.CrumbBar
import com.eldeza.app.ui.viewmodel.Pan115CloudUiState
import com.eldeza.app.ui.viewmodel.Pan115CloudUiState.Loaded
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel

/** 多选顶栏 + 选择全部 + 面包屑 */
@Composable
internal fun LazyItemScope.Pan115TopBarContent(
    model: Pan115CloudViewModel,
    state: Pan115CloudUiState,
    onExit: () -> Unit,
    showCreateFolder: MutableState<Boolean>,
) {
        // The header row sits above the breadcrumb, and the breadcrumb appears only outside
        // multi-select.
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The mode is read on every recomposition, so toggling it swaps the whole row's
                // contents.
                if (model.multiSelectMode) {
                    IconButton(onClick = { model.exitMultiSelect() }) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = "退出多选")
                    }
                    // weight(1F) gives the text column the leftover width, keeping the icon
                    // buttons on either side at their natural size.
                    Column(modifier = Modifier.weight(1F)) {
                        Text(
                            text = "已选 ${model.selected.size} 项",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                        )
                        // "All selected" is judged by comparing counts, not file identities: 3
                        // selected of 3 files shows 已全选, and 2 of 3 shows the hint.
                        Text(
                            text = if (model.selected.size == (state as Loaded).files.size) "已全选" else "点击选择更多文件",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Passes the whole current file list, and the view model decides whether this
                    // selects all or clears the selection.
                    TextButton(
                        onClick = {
                            model.toggleSelectAll(
                                (state as Loaded).files
                            )
                        },
                    ) {
                        // The icon, its description and the label below all use the same count
                        // test. For 5 of 5 the bar shows a checked box with 取消全选, and for 4 of 5
                        // an empty box with 全选.
                        Icon(
                            imageVector = if (model.selected.size == (state as Loaded).files.size) Icons.Filled.CheckBox
                            else Icons.Outlined.CheckBoxOutlineBlank,
                            contentDescription = if (model.selected.size == (state as Loaded).files.size) "取消全选" else "全选",
                        )
                        Text(if (model.selected.size == (state as Loaded).files.size) "取消全选" else "全选")
                    }
                } else {
                    // Back only calls the caller's handler, so leaving the screen is decided
                    // outside this item.
                    IconButton(onClick = { onExit() }) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                    Column(modifier = Modifier.weight(1F)) {
                        Text(
                            text = "115网盘",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                        // This is the number of entries in the currently loaded folder listing.
                        Text(
                            text = "共 ${(state as Loaded).files.size} 项",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Only sets the shared flag to true, and the caller owning showCreateFolder
                    // decides what that shows.
                    IconButton(onClick = { showCreateFolder.value = true }) {
                        Icon(imageVector = Icons.Filled.CreateNewFolder, contentDescription = "新建文件夹")
                    }
                    IconButton(onClick = { model.refresh() }) {
                        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "刷新")
                    }
                }
            }
            // The breadcrumb gets the root label plus the loaded pathNames. A tapped crumb's level
            // index is passed straight to navigateToLevel.
            if (!model.multiSelectMode) {
                CrumbBar(
                    "115网盘",
                    (state as Loaded).pathNames,
                    { level -> model.navigateToLevel(level) },
                )
            }
        }
}
