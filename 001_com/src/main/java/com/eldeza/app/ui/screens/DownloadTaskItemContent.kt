/*
 * Fills one lazy-list row with a DownloadTaskCard for the task at index i. Each card callback
 * captures that task: cancel, pause and resume go straight to the view model. Delete only stores
 * the task in the shared pendingDeleteTask state for other code to act on.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadStats
import com.eldeza.app.ui.theme.animateItemIfAllowed
import com.eldeza.app.ui.viewmodel.DownloadViewModel

// Row content of the download list: one card per task with its live stats.
@Composable
internal fun DownloadTaskItemContent(
    scope: LazyItemScope,
    items: List<DownloadTaskEntity>,
    i: Int,
    viewModel: DownloadViewModel,
    openDebug: ((Long) -> Unit)?,
    statsDelegate: State<Map<Long, DownloadStats>>,
    pendingDeleteTask: MutableState<DownloadTaskEntity?>,
) {
    // i must be within items.indices, or this indexing throws.
    val task = items[i]
    // Stats are looked up by task id and are null when the map has no entry. onDebug stays null
    // when openDebug is absent, so the card gets no debug callback.
    DownloadTaskCard(
        modifier = scope.animateItemIfAllowed(),
        task = task,
        stats = statsDelegate.value[task.id],
        onCancel = { viewModel.cancel(task) },
        onPause = { viewModel.pause(task) },
        onDelete = { pendingDeleteTask.value = task },
        onResume = { viewModel.resume(task) },
        onDebug = if (openDebug != null) { { openDebug(task.id) } } else null,
    )
}
