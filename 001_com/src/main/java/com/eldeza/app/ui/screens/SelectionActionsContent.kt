/*
 * Renders the multi-selection bar with the selected count and five actions on the current
 * selection. Both download actions call the view model directly, and download-to-directory does so
 * only once pickDownloadDir hands back a chosen directory. Share, move and delete only set flags
 * passed in by the caller. Move also calls openMoveRoot before showing its sheet, so the sheet
 * starts at the root.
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
import com.eldeza.app.ui.viewmodel.C139CloudViewModel

/**
 * Action bar content shown while the user is in multi-selection mode.
 * Each button closure captures the appropriate action against
 * [viewModel] and [pickDownloadDir].
 */
class SelectionActionsContent(
    private val viewModel: C139CloudViewModel,
    private val pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The selected count and isOperating are read from the view model on each recomposition.
        // Delete uses the error color, while every other action uses primary.
        MultiSelectBar(
            selectedCount = viewModel.selected.size,
            actions = listOf(
                MultiSelectAction(label = "下载", icon = Icons.Outlined.Download, tint = MaterialTheme.colorScheme.primary, onClick = { viewModel.downloadSelected() }),
                MultiSelectAction(label = "下载到…", icon = Icons.Outlined.FolderOpen, tint = MaterialTheme.colorScheme.primary, onClick = { pickDownloadDir { dir -> viewModel.downloadSelected(dir) } }),
                MultiSelectAction(label = "分享", icon = Icons.Outlined.Share, tint = MaterialTheme.colorScheme.primary, onClick = { showShare.value = true }),
                MultiSelectAction(label = "移动", icon = Icons.Outlined.DriveFileMove, tint = MaterialTheme.colorScheme.primary, onClick = { viewModel.openMoveRoot(); showMove.value = true }),
                MultiSelectAction(label = "删除", icon = Icons.Outlined.Delete, tint = MaterialTheme.colorScheme.error, onClick = { showDeleteConfirm.value = true }),
            ),
            isOperating = viewModel.isOperating,
        )
    }
}
