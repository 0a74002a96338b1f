/*
 * Builds the action bar shown during multi-selection by reading the selection size and busy flag
 * from the view model. It maps five actions onto either direct view-model calls or shared dialog
 * flags. Download runs at once, while the directory variant first asks the injected picker for a
 * path and continues in its callback. Share, move and delete only set MutableState flags, so the
 * hosting screen must observe those flags to show its dialogs.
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

internal class Pan123MultiSelectBarContent(
    private val viewModel: Pan123CloudViewModel,
    private val pickDownloadDir: ((String) -> Unit) -> Unit,
    private val showShareState: MutableState<Boolean>,
    private val showMoveState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val busy = viewModel.isOperating
        val count = viewModel.selected.size
        val dlPrimary = MaterialTheme.colorScheme.primary
        // Delete is the only action drawn in the error colour.
        val dlError = MaterialTheme.colorScheme.error
        val multiSelectActions = listOf(
            MultiSelectAction("下载", Icons.Outlined.Download, dlPrimary, { viewModel.downloadSelected() }),
            MultiSelectAction("下载到…", Icons.Outlined.FolderOpen, dlPrimary,
                { pickDownloadDir { dir -> viewModel.downloadSelected(dir) } }),
            MultiSelectAction("分享", Icons.Outlined.Share, dlPrimary, { showShareState.value = true }),
            MultiSelectAction("移动", Icons.Outlined.DriveFileMove, dlPrimary,
                {
                    // Move resets the view model's move browsing to its root before the dialog
                    // flag is raised, both within the same click.
                    viewModel.openMoveRoot()
                    showMoveState.value = true
                }),
            MultiSelectAction("删除", Icons.Outlined.Delete, dlError,
                { showDeleteConfirmState.value = true }),
        )

        // Busy is forwarded so the bar can reflect an operation in progress.
        MultiSelectBar(
            count,
            multiSelectActions,
            busy
        )
    }
}
