/*
 * Builds the action list for the multi-select bar and hands it to MultiSelectBar with the
 * selection count and the operating flag, both read from the view model. Download calls the view
 * model at once. Download-to first asks pickDownloadDir for a folder. Share, move and delete only
 * set one of the three MutableState flags passed in by the caller.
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
import com.eldeza.app.ui.viewmodel.Pan115CloudViewModel

/**
 * Content of the multi-select bar shown in [Pan115CloudScreen] while items are selected.
 */
internal class Pan115MultiSelectBarContent(
    private val viewModel: Pan115CloudViewModel,
    private val pickDownloadDir: (onPicked: (treeUri: String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        val operating = viewModel.isOperating
        val size = viewModel.selected.size
        val actions = listOf(
            MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) {
                viewModel.downloadSelected()
            },
            MultiSelectAction("下载到…", Icons.Outlined.FolderOpen, MaterialTheme.colorScheme.primary) {
                // The download starts only inside the callback, with the picked tree URI as its
                // target.
                pickDownloadDir { viewModel.downloadSelected(it) }
            },
            MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) {
                showShare.value = true
            },
            MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) {
                // openMoveRoot runs before the flag is set, in the same click handler.
                viewModel.openMoveRoot()
                showMove.value = true
            },
            MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) {
                // Nothing is deleted here; this only raises the confirmation flag.
                showDeleteConfirm.value = true
            },
        )
        MultiSelectBar(
            size,
            actions,
            operating,
        )
    }
}
