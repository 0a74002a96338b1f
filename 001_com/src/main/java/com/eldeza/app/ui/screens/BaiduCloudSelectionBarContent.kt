/*
 * Builds the multi-select action bar for the Baidu cloud file list. Each button either calls the
 * view model or sets one of the MutableState flags passed in by the caller to true. Both download
 * buttons go through maybeShowBaiduLimit with the "batch" kind and the current selection, and pass
 * the real download as a callback. The second button first asks pickDownloadDir for a folder and
 * then forwards that folder. Move asks the view model to open the move root before it raises its
 * flag.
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
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel

/**
 * This class only ever sets flags to true and never clears them, so the code that reads a flag
 * must reset it.
 */
internal class BaiduCloudSelectionBarContent(
    private val viewModel: BaiduCloudViewModel,
    private val pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    private val limitHintDismissed: MutableState<Boolean>,
    private val pendingBaiduDownload: MutableState<String>,
    private val pendingBaiduSaveDir: MutableState<String>,
    private val showBaiduLimitDialog: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The download lambdas below capture these local copies. showShare, showMove and
        // showDeleteConfirm are still read through the fields.
        val viewModel = this.viewModel
        val limitHintDismissed = this.limitHintDismissed
        val pendingBaiduDownload = this.pendingBaiduDownload
        val pendingBaiduSaveDir = this.pendingBaiduSaveDir
        val showBaiduLimitDialog = this.showBaiduLimitDialog
        // busy and count are read when the bar composes. The click lambdas read viewModel.selected
        // again at the moment of the press, so they act on the selection as it is then, not on
        // this count.
        val busy = viewModel.isOperating()
        val count = viewModel.selected.size
        // There are five actions in a fixed order: download, download to a chosen folder, share,
        // move and delete. Only delete uses the error colour.
        val actions = listOf(
            MultiSelectAction(
                label = "下载",
                icon = Icons.Outlined.Download,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    // The limit hint may be shown first; the download starts once it is confirmed.
                    maybeShowBaiduLimit(
                        limitHintDismissed, pendingBaiduDownload, pendingBaiduSaveDir, showBaiduLimitDialog,
                        viewModel.selected, "batch"
                    ) { viewModel.downloadSelected() }
                }
            ),
            MultiSelectAction(
                label = "下载到…",
                icon = Icons.Outlined.FolderOpen,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    pickDownloadDir { dir ->
                        maybeShowBaiduLimit(
                            limitHintDismissed, pendingBaiduDownload, pendingBaiduSaveDir, showBaiduLimitDialog,
                            viewModel.selected, "batch", dir
                        ) { viewModel.downloadSelected(dir) }
                    }
                }
            ),
            MultiSelectAction(
                label = "分享",
                icon = Icons.Outlined.Share,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { showShare.value = true }
            ),
            MultiSelectAction(
                label = "移动",
                icon = Icons.Outlined.DriveFileMove,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { viewModel.openMoveRoot(); showMove.value = true }
            ),
            MultiSelectAction(
                label = "删除",
                icon = Icons.Outlined.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = { showDeleteConfirm.value = true }
            )
        )
        MultiSelectBar(count, actions, busy)
    }
}
