/*
 * Builds the multi-select action bar, wiring five actions to the view model and to three boolean
 * flags the caller owns. Download calls the view model at once. "Download to" first hands a
 * callback to pickDownloadDir and downloads only when a directory comes back. Share and delete do
 * nothing but set their flag to true, and move calls openMoveRoot before setting its own. Because
 * invoke is an extension on AnimatedVisibilityScope, it can only be called from inside an
 * animated-visibility content block.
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
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel

/**
 * The MutableState flags belong to whoever builds this class. For share, move and delete, setting
 * a flag is the bar's whole effect, and reacting to it is left to that owner.
 */
private class MultiSelectBarContent(
    private val viewModel: Pan123CloudViewModel,
    private val pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    private val showShareState: MutableState<Boolean>,
    private val showMoveState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>
) {
    /**
     * 多选操作栏:下载、下载到、分享、移动、删除。
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // This busy flag is read once per composition and passed straight to the bar, together
        // with the current selection count.
        val isOperating = viewModel.isOperating
        // Delete is tinted with the error colour and the other four with primary. Delete only
        // raises a confirmation flag and never deletes directly.
        MultiSelectBar(
            selectedCount = viewModel.selected.size,
            actions = listOf(
                MultiSelectAction(
                    label = "下载",
                    icon = Icons.Outlined.Download,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = { viewModel.downloadSelected() }
                ),
                MultiSelectAction(
                    label = "下载到…",
                    icon = Icons.Outlined.FolderOpen,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = { pickDownloadDir { dir -> viewModel.downloadSelected(dir) } }
                ),
                MultiSelectAction(
                    label = "分享",
                    icon = Icons.Outlined.Share,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = { showShareState.value = true }
                ),
                MultiSelectAction(
                    label = "移动",
                    icon = Icons.Outlined.DriveFileMove,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = {
                        viewModel.openMoveRoot()
                        showMoveState.value = true
                    }
                ),
                MultiSelectAction(
                    label = "删除",
                    icon = Icons.Outlined.Delete,
                    tint = MaterialTheme.colorScheme.error,
                    onClick = { showDeleteConfirmState.value = true }
                )
            ),
            isOperating = isOperating
        )
    }
}
