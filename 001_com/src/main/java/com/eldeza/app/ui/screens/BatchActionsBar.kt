/*
 * Shows the multi-select bar with the current selection count and four actions. Download runs
 * straight on the view model. Share and move each record a starting BatchStep and then raise
 * showBatchActions. Delete only raises showDeleteConfirm. The caller owns the three MutableState
 * flags, so it decides what opens when they change.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.items.MultiSelectAction
import com.eldeza.app.ui.items.MultiSelectBar
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/** 多选模式下的批量操作栏。 */
@Composable
internal fun AnimatedVisibilityScope.BatchActionsBar(
    viewModel: QuarkCloudViewModel,
    batchInitial: MutableState<BatchStep>,
    showBatchActions: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Read into a local, then passed as the bar's last argument alongside the count and actions.
    val operating = viewModel.isOperating
    MultiSelectBar(
        viewModel.selected.size,
        listOf(
            MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) {
                viewModel.downloadSelected()
            },
            MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) {
                // This only records which step to start at; setting showBatchActions on the next
                // line is what requests the batch sheet.
                batchInitial.value = BatchStep.SHARE
                showBatchActions.value = true
            },
            MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) {
                batchInitial.value = BatchStep.MOVE
                showBatchActions.value = true
            },
            MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) {
                // Nothing is deleted here; this only raises the confirmation flag for the caller
                // to act on.
                showDeleteConfirm.value = true
            },
        ),
        operating,
    )
}
