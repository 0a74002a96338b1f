/*
 * Builds the selection action bar from the view model's selection and busy state, and wires its
 * five buttons. Both download actions call the view model directly; the second one runs only after
 * the caller's directory picker hands back a path. Share, move and delete just raise MutableState
 * flags owned by the caller, who must show the matching dialogs.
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
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

@Composable
private fun AnimatedVisibilityScope.MultiSelectActions(
    vm: XunleiCloudViewModel,
    pickDownloadDir: (onPicked: (String) -> Unit) -> Unit,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>
) {
    val busy = vm.isOperating
    // The selection size is read when this function runs, and the bar displays that count.
    val n = vm.selected.size
    MultiSelectBar(
        selectedCount = n,
        actions = listOf(
            MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) { vm.downloadSelected() },
            MultiSelectAction("下载到…", Icons.Outlined.FolderOpen, MaterialTheme.colorScheme.primary) { pickDownloadDir { vm.downloadSelected(it) } },
            MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) { showShare.value = true },
            MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) { vm.openMoveRoot(); showMove.value = true },
            MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) { showDeleteConfirm.value = true }
        ),
        isOperating = busy
    )
}
