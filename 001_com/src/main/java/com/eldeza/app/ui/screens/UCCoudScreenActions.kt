/*
 * Builds the five-action bottom bar shown during multi-select and passes it, with the selected
 * count and busy flag from the view model, to MultiSelectBar. Download calls the view model
 * directly. Download-to first asks pickDownloadDir for a directory and downloads there. Share,
 * move and delete only set their MutableState flags to true, so the caller can show the matching
 * sheet or dialog. Move also calls openMoveRoot before setting its flag.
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
import com.eldeza.app.ui.viewmodel.UCCoudViewModel

/**
 * 多选模式下的底部操作栏：下载、下载到…、分享、移动、删除。
 */
internal class UCCoudScreenActions(
    private val viewModel: UCCoudViewModel,
    private val pickDownloadDir: ((String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val busy = viewModel.isOperating
        val selectedCount = viewModel.selected.size
        // The list order sets the order of the actions given to MultiSelectBar, and delete alone
        // uses the error colour.
        val actions = listOf(
            MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) {
                downloadSelectedDefault(viewModel)
            },
            MultiSelectAction("下载到…", Icons.Outlined.FolderOpen, MaterialTheme.colorScheme.primary) {
                pickDirAndDownloadSelected(pickDownloadDir, viewModel)
            },
            MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) {
                showShareSheet(showShare)
            },
            MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) {
                openMoveSheet(viewModel, showMove)
            },
            MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) {
                showDeleteConfirm(showDeleteConfirm)
            },
        )
        MultiSelectBar(
            selectedCount,
            actions,
            busy,
        )
    }

    /**
     * Calls downloadSelected with no directory, unlike pickDirAndDownloadSelected, which passes
     * the chosen one.
     */
    private fun downloadSelectedDefault(viewModel: UCCoudViewModel) {
        viewModel.downloadSelected()
    }

    private fun pickDirAndDownloadSelected(pickDownloadDir: ((String) -> Unit) -> Unit, viewModel: UCCoudViewModel) {
        // The download starts only if pickDownloadDir invokes this callback, and the dir string it
        // gives goes straight to downloadSelected.
        pickDownloadDir { dir -> viewModel.downloadSelected(dir) }
    }

    private fun showShareSheet(showShare: MutableState<Boolean>) {
        showShare.value = true
    }

    private fun openMoveSheet(viewModel: UCCoudViewModel, showMove: MutableState<Boolean>) {
        // Of the three flag setters, only move makes a view model call before setting its flag.
        viewModel.openMoveRoot()
        showMove.value = true
    }

    private fun showDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) {
        showDeleteConfirm.value = true
    }
}
