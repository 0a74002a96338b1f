/*
 * Builds the bottom action bar shown during multi-selection and connects its five actions to the
 * view model and to three dialog flags owned by the caller. Download runs at once. "Download to…"
 * first hands a callback to pickDownloadDir and downloads only once that callback receives a
 * location string. Share, move and delete only set their MutableState flags to true, so the
 * caller's dialogs do the rest. Each call rebuilds the action list and reads the selection and the
 * busy state from the view model.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.items.MultiSelectAction
import com.eldeza.app.ui.items.MultiSelectBar
import com.eldeza.app.ui.viewmodel.GuangYaCloudViewModel

/**
 * 多选模式下的底部操作栏内容（下载 / 下载到… / 分享 / 移动 / 删除）。
 */
internal class MultiSelectBarContent(
    private val viewModel: GuangYaCloudViewModel,
    private val pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    private val showShareDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val showMoveDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val showDeleteConfirmDelegate:
        androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * 渲染 MultiSelectBar；分享、移动、删除只负责打开对应的对话框状态。
     */
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedVisibilityScope) {
        // Read once per call of invoke, and this value is what the bar receives as isOperating.
        val operating = viewModel.isOperating
        // The list order is the order handed to the bar. Delete uses the error tint and the other
        // actions use the primary tint. Move calls openMoveRoot before it sets its flag. "Download
        // to" passes the picked string to downloadSelected, while plain download calls it with no
        // argument.
        val multiSelectActions: List<MultiSelectAction> = listOf(
            MultiSelectAction(
                label = "下载",
                icon = Icons.Outlined.Download,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    viewModel.downloadSelected()
                },
            ),
            MultiSelectAction(
                label = "下载到…",
                icon = Icons.Outlined.FolderOpen,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    pickDownloadDir { uri ->
                        viewModel.downloadSelected(uri)
                    }
                },
            ),
            MultiSelectAction(
                label = "分享",
                icon = Icons.Outlined.Share,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    showShareDelegate.value = true
                },
            ),
            MultiSelectAction(
                label = "移动",
                icon = Icons.Outlined.DriveFileMove,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    viewModel.openMoveRoot()
                    showMoveDelegate.value = true
                },
            ),
            MultiSelectAction(
                label = "删除",
                icon = Icons.Outlined.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = {
                    showDeleteConfirmDelegate.value = true
                },
            ),
        )
        // selectedCount is the current size of viewModel.selected, so three selected entries are
        // passed as 3.
        MultiSelectBar(
            selectedCount = viewModel.selected.size,
            actions = multiSelectActions,
            isOperating = operating,
        )
    }
}
