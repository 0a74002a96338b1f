package com.eldeza.app.orb

import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.video.PixivParser
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException

class OrbCore(private val manager: DownloadManager) {

    private suspend fun savePartsLocked(item: OrbItem, parts: List<OrbPart>) {
        if (item.cancelled) return
        item.status = "获取中"; item.detail = "正在准备保存"; item.beginDownload()
        // Parts that carry a share file are named after those files.
        if (parts.any { it.file != null }) {
            // Five parts give the first three names joined by "、" plus "等5项".
            item.title = if (parts.size == 1) parts.single().name else parts.take(3).joinToString("、") { it.name } + if (parts.size > 3) "等${parts.size}项" else ""
            item.contentKind = if (parts.size == 1) orbFileKind(parts.single().name) else "file"
        }
        item.vm?.let { vm ->
            vm.chooseDownloadDir(content.absolutePath)
            vm.exitMultiSelect()
            // Select every share file of the parts and hand them to the view model's batch download.
            parts.forEach { part -> part.file?.let { vm.toggleSelect(it) } }
            val result = vm.batchDownload(content.absolutePath).await()
            // Skips ids already held, so a repeated batch never lists a task twice.
            item.taskIds += result.taskIds.filter { it !in item.taskIds }
            item.pendingDownloadFailures = result.failedCount
            item.pendingDownloadError = result.error.orEmpty().take(220)
            if (item.cancelled || result.cancelled) {
                // Tasks are paused rather than removed, so already fetched content is kept.
                item.taskIds.forEach { manager.pause(it) }
                item.status = if (item.taskIds.isEmpty()) "已停止" else "已暂停"
                item.detail = "已停止准备，已获取的内容保留"
                saveLibrary()
                return
            }
            if (result.taskIds.isEmpty()) error(result.error ?: "来源没有返回可保存的文件，可能需要登录")
            if (result.failedCount > 0) {
                item.detail = "已开始 ${result.taskIds.size} 份，${result.failedCount} 份未获取：${item.pendingDownloadError}"
                needsAttention = true
            }
            return
        }
        val selected = runCatching { PixivParser.selectedPageIndex(URI(item.url)) }.getOrNull()
        parts.forEachIndexed { index, part ->
            if (item.cancelled) return
            val media = part.media ?: return@forEachIndexed
            // Characters not allowed in file names become "_"; a title that ends up blank falls
            // back to a default.
            val base = item.title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").take(70).trim().ifBlank { "内容" }
            val ext = orbMediaExtension(media)
            // A page chosen in the URL numbers every file after that page instead of its position,
            // 1-based: selected page 2 gives "-3", no selection at index 0 gives "-1".
            val fileName = "$base-${(selected ?: index) + 1}.$ext"
            try {
                val id = manager.enqueue(media.url, fileName, media.headers, media.size, "video", item.url, audioUrl = media.audioUrl, audioHeaders = media.audioHeaders, motionUrl = media.motionUrl, outputDir = content.absolutePath)
                item.taskIds += id
                // Cancellation can arrive while enqueueing, so the task just created is paused at
                // once.
                if (item.cancelled) manager.pause(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Record how many parts, counting this one, were left unsaved.
                item.pendingDownloadFailures = parts.size - index
                item.pendingDownloadError = friendlyMessage(e)
                throw e
            }
        }
    }

    private fun saveTextFile(item: OrbItem) {
        val base = item.title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").take(70).ifBlank { "文案" }
        val file = File(OrbDownloadFolders.directory(content, "text.txt"), "$base-${item.id.take(6)}.txt")
        file.writeText(item.text)
        item.paths = (item.paths + file.absolutePath).distinct()
    }

    private fun completeTextSave(item: OrbItem) {
        if (item.text.isBlank()) error("这份内容没有文案")
        saveTextFile(item)
        // Counts every saved path, not only this text file.
        item.bytesTotal = item.paths.sumOf { File(it).length() }
        item.bytesDone = item.bytesTotal
        item.status = "已保存"; item.progress = 1f; item.detail = "文案已保存"; saveLibrary()
    }

}
