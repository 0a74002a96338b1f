/*
 * Copies each emitted map of task id to DownloadStats onto core's items, summing speed over an
 * item's task ids with absent ids counted as zero.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.download.DownloadStats
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStatsCollector(
  private val core: OrbCore,
) : FlowCollector<Map<Long, DownloadStats>> {
  override suspend fun emit(value: Map<Long, DownloadStats>) {
    core.items.forEach { item ->
      if (item.taskIds.isNotEmpty()) {
        item.speed = item.taskIds.sumOf { value[it]?.speed ?: 0L }
      }
      // Only items with exactly one task get segmentProgress.
      item.taskIds.singleOrNull()?.let { taskId ->
        value[taskId]?.let { item.segmentProgress = it.segmentProgress }
      }
    }
  }
}
