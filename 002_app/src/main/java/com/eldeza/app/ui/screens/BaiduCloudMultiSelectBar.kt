/*
 * Renders the bulk-action bar for the current selection and wires its five actions to the view
 * model and to state holders owned by the caller. The class only writes those MutableState flags
 * and never reads them back. Both download actions hand the real downloadSelected call to
 * maybeShowBaiduLimit as a callback rather than running it directly. Download-to first asks
 * pickDownloadDir for a directory. Share and delete only raise flags, while move also calls
 * openMoveRoot first.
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
import androidx.compose.runtime.remember

import com.eldeza.app.ui.items.MultiSelectAction
import com.eldeza.app.ui.items.MultiSelectBar
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel

// Content of the animated multi-select bar shown while items are selected.
private class BaiduCloudMultiSelectBar(
  private val viewModel: BaiduCloudViewModel,
  private val pickDownloadDir: ((String) -> Unit) -> Unit,
  private val limitHintDismissed: MutableState<Boolean>,
  private val pendingBaiduDownload: MutableState<String>,
  private val pendingBaiduSaveDir: MutableState<String>,
  private val showBaiduLimitDialog: MutableState<Boolean>,
  private val showShare: MutableState<Boolean>,
  private val showMove: MutableState<Boolean>,
  private val showDeleteConfirm: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope): Unit {

    val mutating = viewModel.isOperating()
    // This count is read at composition time, while each action reads selected again when it is
    // clicked.
    val selectCount = viewModel.selected.size
    // Remembered per viewModel, and the lambda reads viewModel.selected only when invoked, so a
    // cached lambda still acts on the current selection.
    val onDownload = remember(viewModel) {
      {
        // The download is passed in as a callback, tagged "batch", so maybeShowBaiduLimit controls
        // whether and when it runs.
        maybeShowBaiduLimit(limitHintDismissed, pendingBaiduDownload, pendingBaiduSaveDir, showBaiduLimitDialog, viewModel.selected, "batch") {
          viewModel.downloadSelected()
        }
      }
    }
    // Keyed on pickDownloadDir as well, because the lambda captures it and a new picker must
    // replace the cached lambda.
    val onDownloadTo = remember(pickDownloadDir, viewModel) {
      {
        // Inside the picker's callback, the chosen dir goes both to the limit check and to
        // downloadSelected.
        pickDownloadDir { dir ->
          maybeShowBaiduLimit(limitHintDismissed, pendingBaiduDownload, pendingBaiduSaveDir, showBaiduLimitDialog, viewModel.selected, "batch", dir) {
            viewModel.downloadSelected(dir)
          }
        }
      }
    }
    // Has no keys because share and delete only flip state holders.
    val onShare = remember { { showShare.value = true } }
    val onMove = remember(viewModel) {
      {
        // openMoveRoot runs before showMove is set, so the view model is prepared before the flag
        // turns true.
        viewModel.openMoveRoot()
        showMove.value = true
      }
    }
    val onDelete = remember { { showDeleteConfirm.value = true } }
    // Buttons follow the list order, only delete uses the error colour, and the isOperating result
    // is passed as the final argument.
    MultiSelectBar(
        selectCount,
        listOf(
            MultiSelectAction(
                "下载",
                Icons.Outlined.Download,
                MaterialTheme.colorScheme.primary,
                onDownload,
            ),
            MultiSelectAction(
                "下载到…",
                Icons.Outlined.FolderOpen,
                MaterialTheme.colorScheme.primary,
                onDownloadTo,
            ),
            MultiSelectAction(
                "分享",
                Icons.Outlined.Share,
                MaterialTheme.colorScheme.primary,
                onShare,
            ),
            MultiSelectAction(
                "移动",
                Icons.Outlined.DriveFileMove,
                MaterialTheme.colorScheme.primary,
                onMove,
            ),
            MultiSelectAction(
                "删除",
                Icons.Outlined.Delete,
                MaterialTheme.colorScheme.error,
                onDelete,
            ),
        ),
        mutating,
    )

  }
}
