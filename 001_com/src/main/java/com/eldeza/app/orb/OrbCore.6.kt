package com.eldeza.app.orb

import com.eldeza.app.data.network.GitHubLinkParser
import com.eldeza.app.data.network.GitHubLinkType
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SourceProtection
import com.eldeza.app.data.network.video.PixivParser
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import com.eldeza.app.data.network.video.VideoPlatform
import com.eldeza.app.ui.jcef.JcefHolder
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrbCore {
    private val latency = OrbLatency()

    suspend fun resolve(item: OrbItem) {
        // The source check runs before any intent branch, so every path, including direct files
        // and browser media, is checked first.
        SourceProtection.current.check(item.url)
        if (item.intent == "browser-file") { resolveDirectFile(item); return }
        if (item.intent in listOf("browser-image", "browser-video")) {
            val target = withContext(Dispatchers.IO) { resolveTarget(item) }
            enqueueDirect(item, target.url, target.filename, if (target.hls) "web_hls" else "")
            return
        }
        val prepared = takePrepared(item)
        if (item.cancelled) return
        if (prepared is OrbPrepared.External) {
            launchExternal(item, prepared)
            return
        }
        val host = URI(item.url).host.lowercase()
        val videoHosts = listOf("douyin.com", "kuaishou.com", "chenzhongtech.com", "bilibili.com", "b23.tv", "weibo.com", "weibo.cn", "acfun.cn", "xiaohongshu.com", "xhslink.com", "pixiv.net")
        // Only an exact host or a dot-separated subdomain matches, so "v.douyin.com" matches but
        // "notdouyin.com" does not.
        val isVideoHost = videoHosts.any { host == it || host.endsWith(".$it") }
        val externalHosts = listOf("douyin.com", "kuaishou.com", "gifshow.com", "bilibili.com", "b23.tv", "weibo.com", "weibo.cn", "acfun.cn", "xiaohongshu.com", "xhslink.com")
        val isXhsNote = URI(item.url).path.orEmpty().contains("/note/")
        // Xiaohongshu note paths and image-fallback items skip this shortcut and go through the
        // parsers below.
        if (!item.imageFallback && !isXhsNote && externalHosts.any { host == it || host.endsWith(".$it") }) {
            launchExternal(item)
            return
        }
        val video = if (isVideoHost) VideoLinkParser.parse(item.url) else null
        if (video == null) {
            val share = ShareLinkParser.parse(item.input)
            val github = if (host == "github.com" || host == "raw.githubusercontent.com") GitHubLinkParser.parse(item.url) else null
            if (share != null || github is GitHubLinkType.Repository || github is GitHubLinkType.Account) {
                // 文件解析交给 ResolveViewModel。
                val preparedShare = prepared as? OrbPrepared.Share
                val vm = newResolveModel(preparedShare)
                item.vm = vm
                when {
                    // Prepared share files are reused only when their platform matches the parsed
                    // share; otherwise the share is resolved again.
                    preparedShare != null && share != null && preparedShare.platform == share.platform ->
                        vm.startPreparedShare(item.input, share, preparedShare.session, preparedShare.files)
                    github != null -> vm.startGitHubResolve(github)
                    else -> vm.startResolve(item.input, null)
                }
                waitForResolve(item, vm, share != null)
                if (item.reselecting) restoreShareSelection(item, vm)
            } else if (github is GitHubLinkType.DirectFile) {
                enqueueDirect(item, github.url, github.fileName); return
            } else {
                // 能识别为 worker 站点的链接交给外部入口处理。
                if (orbWorkerSite(item.url) != null) { launchExternal(item); return }
                resolveDirectFile(item)
            }
            return
        }
        try {
            // 抖音链接在原生浏览器未启用时，提前在后台初始化 JCEF。
            if (video.platform == VideoPlatform.DOUYIN && !OrbNativeBrowser.enabled) {
                JcefHolder.initInBackground()
            }
            val result = if (prepared is OrbPrepared.Video) prepared.value else withContext(Dispatchers.IO) {
                resolveResult(video)
            }
            item.latency?.mark("resolved")
            if (item.cancelled) return
            // An image-fallback result that still contains video is treated as incomplete and
            // fails.
            if (item.imageFallback && result.medias.any { it.kind == VideoMediaKind.VIDEO }) {
                error("暂未取得完整视频版本，请稍后重试")
            }
            item.title = result.title.ifBlank { "链接里的内容" }
            item.text = result.text
            item.cover = result.cover
            val requestedMedia = when (item.intent) {
                "text" -> emptyList()
                "cover" -> result.cover.takeIf(String::isNotBlank)?.let {
                    listOf(VideoMedia(it, VideoMediaKind.IMAGE, "封面.jpg"))
                } ?: emptyList()
                "audio" -> result.medias.filter { it.kind == VideoMediaKind.VIDEO || it.kind == VideoMediaKind.AUDIO }
                else -> result.medias
            }
            // Priority is video, then audio, then image; only an empty list counts as text.
            item.contentKind = when {
                requestedMedia.any { it.kind == VideoMediaKind.VIDEO } -> "video"
                requestedMedia.any { it.kind == VideoMediaKind.AUDIO } -> "audio"
                requestedMedia.isNotEmpty() -> "image"
                else -> "text"
            }
            item.parts.clear()
            // Unnamed media get a numbered label starting at 1, e.g. the third unnamed video
            // becomes "视频 3". Audio also gets the "视频" label.
            item.parts += requestedMedia.mapIndexed { index, media ->
                OrbPart(media.fileName.ifBlank { "${if (media.kind == VideoMediaKind.IMAGE) "图片" else "视频"} ${index + 1}" }, media = media)
            }
            // Text saving returns before the empty-media check, so a text intent never fails for
            // lacking media.
            if (item.intent == "text") { completeTextSave(item); return }
            // For "cover", a blank cover produces an empty list, so it fails here.
            if (requestedMedia.isEmpty()) error("此内容没有可获取的${if (item.intent == "cover") "封面" else "媒体"}")
            if (item.intent == "audio") {
                item.status = "获取中"
                launchExternal(item)
                return
            }
            // 重新选择时先恢复之前的媒体选择，再保存。
            if (item.reselecting) {
                restoreMediaSelection(item)
                saveParts(item)
                return
            }
            // 多份内容且不全是图片时，等待用户选择后保存。
            val needsChoice = requestedMedia.size > 1 && requestedMedia.any { it.kind != VideoMediaKind.IMAGE }
            if (needsChoice) {
                item.status = "等你选择"
                item.detail = "找到 ${requestedMedia.size} 份内容，可选择后保存"
                needsAttention = true
                return
            }
            saveParts(item)
        } catch (error: Exception) {
            // Cancellation is rethrown before the fallbacks below, so a cancelled coroutine never
            // triggers an external launch.
            if (error is CancellationException) throw error
            // Pixiv 动图改走外部入口。
            if (error.cause is PixivParser.AnimationArtwork && !item.imageFallback) {
                launchExternal(item)
                return
            }
            // 非风控、非 Pixiv 且不是图片降级时，交给外部入口兜底。
            if (!SourceProtection.isProtection(error)
                && !SourceProtection.current.blocked(item.url)
                && "pixiv" !in host
                && !item.imageFallback
            ) {
                item.detail = "正在换一种可靠的获取方式"
                launchExternal(item)
                return
            }
            // Protection errors, blocked URLs, Pixiv hosts and image-fallback items are rethrown
            // instead of falling back.
            throw error
        }
    }

}
