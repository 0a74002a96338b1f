/*
 * Builds the multi-select action bar for the cloud file list as a composable that is called with
 * an animation scope. Each of the five actions either calls the view model directly or sets a
 * MutableState flag supplied by the caller. The download-to action gives a callback to
 * pickDownloadDir, so its download starts only when that callback receives a base directory. The
 * move action prepares the view model with openMoveRoot before it raises its flag.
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

/**
 * Actions on the multi-select action bar.
 */
class LanzouCloudActions(
    private val viewModel: LanzouCloudViewModel,
    private val pickDownloadDir: ((String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Both values are read on every recomposition and passed to the bar, so the count and busy
        // state follow the view model.
        val isOperating = viewModel.isOperating
        val selectedCount = viewModel.selected.size

        // Array order is the button order in the bar. Only delete uses the error tint. The array
        // is spread into a List for MultiSelectBar.
        val actions = arrayOf(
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
                onClick = { openMoveRootAndShow(viewModel, showMove) },
            ),
            MultiSelectAction(
                label = "删除",
                icon = Icons.Outlined.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = { showDeleteConfirm(showDeleteConfirm) },
            ),
        )
        MultiSelectBar(selectedCount, listOf(*actions), isOperating)
    }

    /**
     * No directory is passed here, so the view model decides where the files go.
     */
    private fun downloadSelectedDefault(vm: LanzouCloudViewModel) {
        vm.downloadSelected()
    }

    private fun pickDownloadDirAndDownload(
        pickDownloadDir: ((String) -> Unit) -> Unit,
        vm: LanzouCloudViewModel
    ) {
        // The download runs only if the picker calls this lambda. If it never reports a directory,
        // nothing is downloaded.
        pickDownloadDir { baseDir ->
            vm.downloadSelected(baseDir)
        }
    }

    private fun showShareSheet(showShare: MutableState<Boolean>) { showShare.value = true }

    private fun openMoveRootAndShow(vm: LanzouCloudViewModel, showMove: MutableState<Boolean>) {
        // The move root is opened first, so the view model's move state is set up before showMove
        // turns true.
        vm.openMoveRoot()
        showMove.value = true
    }

    /**
     * This only raises the confirmation flag. The delete itself is not started here.
     */
    private fun showDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) {
        showDeleteConfirm.value = true
    }
}
