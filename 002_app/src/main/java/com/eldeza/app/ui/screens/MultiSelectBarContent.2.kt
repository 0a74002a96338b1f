/*
 * Builds the multi-select action bar, wiring each action either straight to the view model or to a
 * caller-owned state flag. The bar shows the selection count and the view model's operating flag.
 * It has five actions: download, download to a chosen folder, share, move and delete, with delete
 * drawn in the error colour. Share, move and delete only set their flag to true, and this class
 * never sets a flag back to false.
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
import com.eldeza.app.ui.viewmodel.LanzouCloudViewModel

class MultiSelectBarContent(
    private val viewModel: LanzouCloudViewModel,
    private val pickDownloadDir: ((String) -> Unit) -> Unit,
    private val showShareState: MutableState<Boolean>,
    private val showMoveState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        val operating = viewModel.isOperating
        val selectedSize = viewModel.selected.size
        MultiSelectBar(
            selectedSize,
            listOf(
                MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) { viewModel.downloadSelected() },
                MultiSelectAction("下载到…", Icons.Outlined.FolderOpen, MaterialTheme.colorScheme.primary) {
                    // pickDownloadDir receives a callback, so the selection is downloaded only
                    // once it calls back with a directory string.
                    pickDownloadDir { dir -> viewModel.downloadSelected(dir) }
                },
                MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) { showShareState.value = true },
                MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) {
                    // openMoveRoot runs before the flag is raised, so the view model is prepared
                    // before the move dialog becomes visible.
                    viewModel.openMoveRoot()
                    showMoveState.value = true
                },
                MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) { showDeleteConfirmState.value = true },
            ),
            operating,
        )
    }
}
