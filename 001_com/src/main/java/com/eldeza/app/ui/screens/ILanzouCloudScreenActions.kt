/*
 * Builds the multi-select bottom bar for the cloud screen and passes the selection count and the
 * busy flag from the view model to MultiSelectBar. Each button's click lambda is wrapped in
 * remember, so recomposition reuses the same instance. The two download buttons call
 * downloadSelected directly. The move and delete buttons only change the MutableState flags handed
 * in here, so whatever reads those flags decides what opens.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.items.MultiSelectAction
import com.eldeza.app.ui.items.MultiSelectBar
import com.eldeza.app.ui.viewmodel.ILanzouCloudViewModel

/**
 * pickDownloadDir gets a callback and should call it with the chosen directory path, which is then
 * passed to downloadSelected(dir).
 */
internal class ILanzouCloudScreenActions(
    val viewModel: ILanzouCloudViewModel,
    val pickDownloadDir: (callback: (path: String) -> Unit) -> Unit,
    val showMove: MutableState<Boolean>,
    val showDeleteConfirm: MutableState<Boolean>
) {
    /** 多选模式底部操作条：下载、下载到…、移动、删除，交给 [MultiSelectBar] 显示。 */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        val isOperating = viewModel.isOperating
        val selectedCount = viewModel.selected.size
        val primary = MaterialTheme.colorScheme.primary
        val error = MaterialTheme.colorScheme.error
        // Delete uses the theme's error color to mark it as destructive, while the other three
        // actions use primary.
        MultiSelectBar(
            selectedCount,
            listOf(
                MultiSelectAction("下载", Icons.Outlined.Download, primary, remember(viewModel) {
                    { viewModel.downloadSelected() }
                }),
                MultiSelectAction("下载到…", Icons.Outlined.FolderOpen, primary, remember(pickDownloadDir, viewModel) {
                    { pickDownloadDir { dir -> viewModel.downloadSelected(dir) } }
                }),
                MultiSelectAction("移动", Icons.Outlined.DriveFileMove, primary, remember(viewModel) {
                    {
                        // The move target is reset to the root before showMove is raised, so
                        // anything reacting to the flag sees the root listing.
                        viewModel.openMoveRoot()
                        showMove.value = true
                    }
                }),
                MultiSelectAction("删除", Icons.Outlined.Delete, error, remember {
                    { showDeleteConfirm.value = true }
                }),
            ),
            isOperating
        )
    }
}
