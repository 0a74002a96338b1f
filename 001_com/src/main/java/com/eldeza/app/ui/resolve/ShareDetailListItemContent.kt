/*
 * Builds the header of a share detail list: a top row, a breadcrumb bar, optional caller-supplied
 * content and a guest notice, stacked in one column. The top row has two layouts, chosen by the
 * view model's multi-select flag. In multi-select mode it offers a cancel button, the selected
 * count and a select-all toggle. Otherwise it offers back, history and bookmark buttons around the
 * session title and the file count. Navigation and selection changes go to the view model, while
 * back, history and bookmark actions go to caller-supplied callbacks and state.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Restore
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
import androidx.compose.ui.unit.dp

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import com.eldeza.app.ui.viewmodel.ResolveViewModel

/**
 * The bookmark button only sets showAddBookmark to true and nothing here resets it, so whatever
 * reads that state must set it back to false itself.
 */
@Composable
internal fun LazyItemScope.ShareDetailListItemContent(
    viewModel: ResolveViewModel,
    session: ShareSession,
    pathNames: List<String>,
    extraHeaderContent: (@Composable () -> Unit)?,
    files: List<ShareFile>,
    onExit: () -> Unit,
    onShowHistory: () -> Unit,
    showAddBookmark: MutableState<Boolean>,
) {
    Column {
        // ── 浏览/多选栏 ───────────────────────────────────────
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Reading multiSelectMode here and again for the breadcrumb keeps the top row and the
            // crumb bar switching together.
            if (viewModel.multiSelectMode) {
                IconButton(onClick = { viewModel.exitMultiSelect() }) {
                    Icon(Icons.Outlined.Cancel, "退出多选", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Column(Modifier.weight(1f)) {
                    Text("已选 ${viewModel.selected.size} 项", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                    // This compares counts only. With 3 files and 3 selected it shows the
                    // all-selected text, and with no files and nothing selected it shows that text
                    // as well.
                    Text(
                        if (viewModel.selected.size == files.size) "已全选" else "点击选择更多文件",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The button content comes from SelectAllLabel, built from the same view model and
                // file list and then invoked, so the label tracks the toggle's state.
                TextButton(onClick = { viewModel.toggleSelectAll(files) }) { SelectAllLabel(viewModel, files).run { invoke() } }
            } else {
                IconButton(onClick = onExit) {
                    Icon(Icons.Outlined.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Column(Modifier.weight(1f)) {
                    // A blank title falls back to the same default text that the crumb bar gets as
                    // its root name, so the header and the breadcrumb root match.
                    Text(
                        session.title.ifBlank { "分享内容" },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "共 ${files.size} 项",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onShowHistory) { Icon(Icons.Outlined.Restore, "浏览进度", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                IconButton(onClick = { showAddBookmark.value = true }) {
                    Icon(Icons.Outlined.BookmarkBorder, "收藏当前位置", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // The crumb bar is left out in multi-select mode, so navigateToLevel cannot change the
        // level while a selection is in progress.
        if (!viewModel.multiSelectMode) {
            CrumbBar(
                rootName = session.title.ifBlank { "分享内容" },
                pathNames = pathNames,
                onNavigate = { viewModel.navigateToLevel(it) },
            )
        }

        // 由调用方注入的额外头部内容（可选）
        if (extraHeaderContent != null) {
            // The spacer is emitted only alongside the extra content, so a null slot leaves no
            // gap.
            Spacer(Modifier.height(6.dp))
            extraHeaderContent()
        }

        // ── 游客浏览提示（仅游客模式显示） ─────────────────────
        if (viewModel.isGuest) {
            // The guest notice gets the view model's share platform and is shown only when the
            // view model reports guest mode.
            Spacer(Modifier.height(10.dp))
            GuestBrowseNotice(viewModel.sharePlatform)
        }

    }
}
