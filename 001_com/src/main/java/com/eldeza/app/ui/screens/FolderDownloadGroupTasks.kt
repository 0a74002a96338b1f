/*
 * Draws the expanded body of a folder download group: a progress bar while the group is
 * unfinished, then one DownloadTaskRow per task in list order. Each row gets its live stats,
 * looked up in the stats map by the task's id, along with callbacks bound to that task. Pause and
 * resume pass only the task id, while remove, redownload and debug pass the whole entity. Debug is
 * optional, so a null handler leaves every row without one.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadStats

internal class FolderDownloadGroupTasks(
    private val done: Boolean,
    private val fraction: Float,
    private val tasks: List<DownloadTaskEntity>,
    private val stats: Map<Long, DownloadStats>,
    private val onPause: (Long) -> Unit,
    private val onResume: (Long) -> Unit,
    private val onRemove: (DownloadTaskEntity) -> Unit,
    private val onRedownload: (DownloadTaskEntity) -> Unit,
    private val onDebug: ((DownloadTaskEntity) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The bar appears only while the group is unfinished, so a completed group shows just
            // its task rows.
            if (!done) {
                LinearProgressIndicator(
                    progress = { fractionOf(fraction) },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                )
            }
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                tasks.forEach { t ->
                    val st = stats[t.id]
                    DownloadTaskRow(
                        task = t,
                        stats = st,
                        onPause = { pauseTask(onPause, t) },
                        onResume = { resumeTask(onResume, t) },
                        onRemove = { removeTask(onRemove, t) },
                        onRedownload = { redownloadTask(onRedownload, t) },
                        onDebug = onDebug?.let { debug -> { debugTask(debug, t) } },
                    )
                }
            }
        }
    }

    /**
     * Returns the fraction unchanged, with no clamping, so the bar receives exactly what the
     * caller supplied.
     */
    private fun fractionOf(f: Float): Float = f

    /**
     * Pause and resume identify a task only by its id, unlike the entity-based callbacks below.
     */
    private fun pauseTask(onPause: (Long) -> Unit, task: DownloadTaskEntity) {
        onPause(task.id)
    }

    private fun resumeTask(onResume: (Long) -> Unit, task: DownloadTaskEntity) {
        onResume(task.id)
    }

    private fun removeTask(onRemove: (DownloadTaskEntity) -> Unit, task: DownloadTaskEntity) {
        onRemove(task)
    }

    private fun redownloadTask(onRedownload: (DownloadTaskEntity) -> Unit, task: DownloadTaskEntity) {
        onRedownload(task)
    }

    private fun debugTask(onDebug: (DownloadTaskEntity) -> Unit, task: DownloadTaskEntity) {
        onDebug(task)
    }
}
