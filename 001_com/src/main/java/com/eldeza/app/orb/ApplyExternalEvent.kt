/*
 * Maps one JSON event from an external downloader onto an OrbItem's status, detail, progress and
 * saved paths. Events reaching an item that is cancelled, or whose runGeneration differs from the
 * given generation, are dropped, so an older run cannot overwrite a newer one.
 */
package com.eldeza.app.orb

import java.io.File
import org.json.JSONObject

// Returns true when the download should fall back to reading the content as an image set.
internal suspend fun OrbCore.applyExternalEvent(
  item: OrbItem,
  generation: Long,
  event: JSONObject,
): Boolean {
  if (item.cancelled || generation != item.runGeneration) {
    return false
  }
  when (event.optString("event")) {
    "status" -> {
      item.status = "识别中"
      item.detail = event.optString("message")
    }
    "stage" -> {
      item.status = "获取中"
      item.detail = event.optString("message")
      item.speed = 0L
    }
    "resolved" -> {
      item.beginDownload()
      item.latency?.mark("resolved")
      item.title = event.optString("title", "内容")
      item.text = event.optString("text")
      item.contentKind = "video"
      item.status = "获取中"
      item.resumeMode = event.optString("resumeMode", "restart")
    }
    "progress" -> {
      if (event.optLong("done") > 0) {
        item.latency?.mark("first_progress")
      }
      item.applyTransferProgress(event)
    }
    "complete" -> {
      // When the event carries no "bytes" field, the size is read from the file at "path" before
      // that file is relocated.
      item.bytesTotal = event.optLong("bytes", File(event.getString("path")).length())
      item.bytesDone = item.bytesTotal
      item.speed = 0L
      val relocated = OrbDownloadFolders.relocate(content, File(event.getString("path")), item.favorite)
      // The distinct call keeps a repeated completion of the same file from listing its path
      // twice.
      item.paths = (item.paths + relocated.absolutePath).distinct()
      item.status = "已保存"
      item.progress = 1f
      item.detail = "已检查完整性，放进内容文件夹"
      item.finishDownload()
      item.latency?.mark("saved")
      scheduleMetadata(item)
      message = "已保存，点击内容就能打开"
      saveLibrary()
    }
    "error" -> {
      // Only the first imageFallback error returns true; once item.imageFallback is set, the error
      // goes to fail instead.
      if (event.optBoolean("imageFallback") && !item.imageFallback) {
        item.detail = "正在读取图集内容"
        return true
      }
      fail(item, event.optString("message", "获取未完成"))
      saveLibrary()
    }
  }
  return false
}
