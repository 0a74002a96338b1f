/*
 * Navigates the view model into part's file, or back when part or its file is null, waits for the
 * resolve, then pushes or pops item.folderTrail to match. The step fails the item with a timeout
 * message after 120 seconds, and cancellation is rethrown rather than reported.
 */
package com.eldeza.app.orb

import com.eldeza.app.ui.viewmodel.ResolveViewModel
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun OrbCore.openFolderTask(
  part: OrbPart?,
  item: OrbItem,
  vm: ResolveViewModel,
) {
  val job = coroutineContext[Job]
  fun finish() {
    // Clears the opening state only while this coroutine still owns item.folderJob, so a newer
    // folder task is not reset; the library is saved either way.
    if (item.folderJob == job) {
      item.folderOpening = false
      item.folderJob = null
    }
    saveLibrary()
  }
  try {
    withTimeoutOrNull(120_000L) {
      if (part?.file != null) {
        vm.openFolder(part.file)
      } else {
        vm.goBack()
      }
      waitForResolve(item, vm)
      true
    } ?: error("打开文件夹超时，请重新选择")
    if (part?.file != null) {
      item.folderTrail.add(OrbFolderHint(part.file.fid, part.file.fname))
    } else if (item.folderTrail.isNotEmpty()) {
      item.folderTrail.removeAt(item.folderTrail.lastIndex)
    }
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    if (!item.cancelled) {
      fail(item, friendlyMessage(error))
    }
  } finally {
    finish()
  }
}
