/*
 * Fills the multi-select bar with the selection count, the view model's operating flag and five
 * actions in a fixed order: download, download-to, share, move and delete. Share and delete only
 * set their dialog flags. Move also calls openMoveRoot on the view model before its flag turns
 * true. Delete is tinted with the theme's error colour and the others with primary.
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
 * The caller owns the three MutableState flags, and this class only ever sets them to true.
 */
internal class Pan115MultiSelectBarContent(
    private val viewModel: Pan115CloudViewModel,
    private val pickDownloadDir: (callback: (String) -> Unit) -> Unit,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        val operating = viewModel.isOperating
        val size = viewModel.selected.size
        // Download-to hands pickDownloadDir a callback, so downloadSelected with the chosen
        // directory string runs only if that callback is invoked.
        val actions = arrayOf(
            MultiSelectAction(
                label = "下载",
                icon = Icons.Outlined.Download,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { viewModel.downloadSelected() }),
            MultiSelectAction(
                label = "下载到…",
                icon = Icons.Outlined.FolderOpen,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { pickDownloadDir { viewModel.downloadSelected(it) } }),
            MultiSelectAction(
                label = "分享",
                icon = Icons.Outlined.Share,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { showShare.value = true }),
            MultiSelectAction(
                label = "移动",
                icon = Icons.Outlined.DriveFileMove,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    viewModel.openMoveRoot()
                    showMove.value = true
                }),
            MultiSelectAction(
                label = "删除",
                icon = Icons.Outlined.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = {showDeleteConfirm.value = true})
        )
        // The array is spread into a list that keeps the actions in the order built above.
        MultiSelectBar(size, listOf(*actions), operating)
    }

}
