/*
 * Builds the multi-select action bar for the cloud file list, with five actions: download,
 * download to a chosen folder, share, move and delete. Each action's click goes through a small
 * top-level helper, and the actions are passed to MultiSelectBar together with the selection count
 * and the view model's busy flag. Share, move and delete only set a caller-owned MutableState flag
 * to true. Move first calls the view model's openMoveRoot. Download-to hands a callback to the
 * caller's picker and downloads only when that callback gets a directory.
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
 * Keeps the caller's view model, directory picker and three flags so that invoke can build the
 * bar. This class never resets the flags; it only sets them to true.
 */
private class GuangYaCloudActionsContent(
    private val viewModel: GuangYaCloudViewModel,
    private val pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val busy = viewModel.isOperating
        // The number of selected entries at composition time; for example, three selected files
        // give 3.
        val count = viewModel.selected.size
        // Delete is the only action tinted with the error colour; the other four use the primary
        // colour.
        val actions = listOf(
            MultiSelectAction(
                label = "下载",
                icon = Icons.Outlined.Download,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { downloadSelectedDefault(viewModel) },
            ),
            MultiSelectAction(
                label = "下载到…",
                icon = Icons.Outlined.FolderOpen,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { pickDownloadDirAndDownload(pickDownloadDir, viewModel) },
            ),
            MultiSelectAction(
                label = "分享",
                icon = Icons.Outlined.Share,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { showShareSheet(showShare) },
            ),
            MultiSelectAction(
                label = "移动",
                icon = Icons.Outlined.DriveFileMove,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { openMoveSheet(viewModel, showMove) },
            ),
            MultiSelectAction(
                label = "删除",
                icon = Icons.Outlined.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = { showDeleteConfirm(showDeleteConfirm) },
            ),
        )
        MultiSelectBar(
            selectedCount = count,
            actions = actions,
            isOperating = busy,
        )
    }
}

/**
 * Calls downloadSelected without a directory, unlike the picker path, which passes the chosen one.
 */
private fun downloadSelectedDefault(viewModel: GuangYaCloudViewModel) { viewModel.downloadSelected() }

private fun pickDownloadDirAndDownload(
    pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    viewModel: GuangYaCloudViewModel,
) {
    // The download runs only inside the picker's callback, so if the picker never calls it,
    // nothing is downloaded.
    pickDownloadDir { dir -> viewModel.downloadSelected(dir) }
}

private fun showShareSheet(showShare: MutableState<Boolean>) { showShare.value = true }

private fun openMoveSheet(viewModel: GuangYaCloudViewModel, showMove: MutableState<Boolean>) {
    // This runs before showMove is set, so the view model's move state is prepared before the flag
    // flips.
    viewModel.openMoveRoot()
    showMove.value = true
}

private fun showDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) { showDeleteConfirm.value = true }

/** The bar as GuangYaCloudContent places it, inside its AnimatedVisibility. */
@Composable
internal fun AnimatedVisibilityScope.MultiSelectActionBar(
    viewModel: GuangYaCloudViewModel,
    pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) = GuangYaCloudActionsContent(viewModel, pickDownloadDir, showShare, showMove, showDeleteConfirm)(this)
