package com.eldeza.app.orb

import com.eldeza.app.data.download.DownloadManager
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Response

// This file shows part 7 of the OrbCore class. It resolves a direct file or web video link
// and queues the download. The rest of the class is declared in other parts, and this part
// uses these members from them:
//   public val content: File
//   private suspend fun holdTransfer(item: OrbItem): Boolean
//   private fun saveLibrary()
//   private fun launchExternal(item: OrbItem, external: OrbPrepared.External?, url: String),
//     where external has a default value
class OrbCore {
    private val latency: OrbLatency
    private val manager: DownloadManager
    private val enqueueing: Mutex

    private suspend fun resolveDirectFile(item: OrbItem) {
        var pageUrl: String? = null
        val response = withContext(Dispatchers.IO) { resolveDirectFileResponse(item) }
        response.use {
            val contentType = it.header("Content-Type").orEmpty()
            val disposition = it.header("Content-Disposition")
            val htmlEntry = contentType.contains("text/html", ignoreCase = true) ||
                (contentType.isBlank() && disposition.isNullOrBlank())
            // Pages are only followed for the "all" intent; for any other intent a page falls
            // through and is rejected below as a web entry.
            if (it.isSuccessful && htmlEntry && item.intent == "all") {
                // A web page: keep the final page address, with the original fragment, to look for a public video
                val fragment = URI(item.url).rawFragment
                // The fragment is never sent over HTTP, so it is copied from the submitted link
                // onto the final address after redirects.
                val effective = if (fragment == null) it.request.url else it.request.url.newBuilder().encodedFragment(fragment).build()
                pageUrl = effective.toString()
                // This only leaves the use block, so the response is closed before the slower page
                // lookup starts.
                return@use
            }
            val contentTypeText = it.header("Content-Type").orEmpty().lowercase()
            if (!it.isSuccessful) throw IllegalStateException("来源没有返回文件（${it.code}），可能已失效或需要登录")
            val contentDisposition = it.header("Content-Disposition").orEmpty()
            if (contentTypeText.contains("text/html") || (contentTypeText.isBlank() && contentDisposition.isBlank())) {
                throw IllegalStateException("这是网页入口，暂未识别到可获取的内容。请复制具体作品或文件的分享链接")
            }
            // The RFC 5987 filename* form is preferred over plain filename, and the last path
            // segment of the link is the fallback.
            val fileName = directFileName(
                Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(contentDisposition)?.groupValues?.get(1)?.let { value -> URLDecoder.decode(value, "UTF-8") }
                    ?: Regex("filename=\"?([^\";]+)", RegexOption.IGNORE_CASE).find(contentDisposition)?.groupValues?.get(1)
                    ?: URI(item.url).path.substringAfterLast('/').ifBlank { "文件" }
            )
            enqueueDirect(item, item.url, fileName, "direct_file")
            return
        }
        val page = pageUrl ?: return
        val result: OrbPublicVideo.Target = withContext(Dispatchers.IO) { resolveDirectFileMedia(page) }
            ?: throw IllegalStateException("没有找到可直接保存的公开视频，请提交具体作品或文件链接")
        // The page lookup can take a while, so cancellation is checked again once it returns.
        if (item.cancelled) return
        if (result.embedded) { launchExternal(item, url = result.url); return }
        // For example, ".../v/My Clip!.m3u8" gives "My Clip_", which is saved as "My Clip_.mp4".
        val baseName = URI(result.url).path.orEmpty().substringAfterLast('/').substringBeforeLast('.').replace(Regex("[^\\p{L}\\p{N} _-]"), "_").take(70).ifBlank { "网页视频" }
        enqueueDirect(item, result.url, "$baseName.mp4", if (result.hls) "web_hls" else "")
    }

    private fun directFileName(raw: String): String {
        // Keeps only the last segment of either separator and drops NULs, so the name stays inside
        // the content folder.
        val base = raw.substringAfterLast('/').substringAfterLast('\\').replace("\u0000", "")
        return if (base.isBlank() || base == "." || base == "..") "文件" else base
    }

    private suspend fun enqueueDirect(item: OrbItem, url: String, name: String, kind: String = "") {
        if (!holdTransfer(item)) return
        enqueueing.withLock {
            // holdTransfer may have waited, so cancellation is checked again under the lock.
            if (item.cancelled) return@withLock
            item.title = name
            item.contentKind = orbFileKind(name); item.beginDownload(); item.latency?.mark("resolved"); item.status = "获取中"
            val id = manager.enqueue(url, name, directory = content.absolutePath, requestClass = kind, refererUrl = item.url)
            // The id is recorded before the check, so a task is paused if cancellation came while
            // it was being queued.
            item.taskIds.add(id); if (item.cancelled) manager.pause(id); saveLibrary()
        }
    }
}
