/*
 * Forwards each emitted list of download task rows to core.updateTaskStates, keeping core in step
 * with the task flow.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.db.DownloadTaskEntity
import kotlinx.coroutines.flow.FlowCollector

internal class TaskStateCollector(
  private val core: OrbCore,
) : FlowCollector<List<DownloadTaskEntity>> {
  override suspend fun emit(value: List<DownloadTaskEntity>) {
    core.updateTaskStates(value)
  }
}
