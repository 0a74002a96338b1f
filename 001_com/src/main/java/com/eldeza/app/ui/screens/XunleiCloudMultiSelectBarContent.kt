/*
 * Builds the bottom bar shown while items are multi-selected, with five actions. Download,
 * "download to" and move call the view model; share, move and delete also or only set one of three
 * shared dialog flags that the caller owns. "Download to" first hands a callback to
 * pickDownloadDir and starts the download only when that callback gets a folder path. Move calls
 * openMoveRoot on the view model before it sets its flag. The selected count and operating flag
 * are read on each composition and passed with the actions to MultiSelectBar.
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
import androidx.compose.runtime.remember

import com.eldeza.app.ui.items.MultiSelectAction
import com.eldeza.app.ui.items.MultiSelectBar
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

/**
 * 迅雷多选底部操作栏内容（5 项：下载/下载到/分享/移动/删除）。
 * invoke 内 5 个 onClick lambda 按 viewModel 纯逻辑入参用 remember 稳定化。
 */
internal class XunleiCloudMultiSelectBarContent(
    private val viewModel: XunleiCloudViewModel,
    private val pickDownloadDir: (callback: (String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Both values are read from the view model here, so each recomposition passes
        // MultiSelectBar the current busy flag and selection size.
        val operating = viewModel.isOperating
        val selectedCount = viewModel.selected.size
        // 5 个 onClick lambda（viewModel 纯逻辑入参，remember 稳定化）
        val onDownload = remember(viewModel) {
            { viewModel.downloadSelected() }
        }
        // Keyed on pickDownloadDir as well, so a new picker gives a new lambda; the chosen
        // directory string goes straight into downloadSelected.
        val onDownloadTo = remember(pickDownloadDir, viewModel) {
            { pickDownloadDir { dir -> viewModel.downloadSelected(dir) } }
        }
        // showShare/showMove/showDeleteConfirm 是 Compose State 对象本身，不作为 remember 的 key
        val onShare: () -> Unit = remember { { showShare.value = true } }
        val onMove = remember(viewModel) {
            {
                // The view model call comes before the flag is set.
                viewModel.openMoveRoot()
                showMove.value = true
            }
        }
        val onDelete: () -> Unit = remember { { showDeleteConfirm.value = true } }
        // The list order is the order the bar receives; only delete uses the error colour.
        val actions = listOf(
            MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary, onDownload),
            MultiSelectAction("下载到…", Icons.Outlined.FolderOpen, MaterialTheme.colorScheme.primary, onDownloadTo),
            MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary, onShare),
            MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary, onMove),
            MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error, onDelete),
        )
        MultiSelectBar(selectedCount, actions, operating)
    }
}
