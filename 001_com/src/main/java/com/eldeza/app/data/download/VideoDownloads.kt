/*
 * Builds download file names for parsed media: fileNameFor cleans the title, appends a cleaned
 * quality tag and a one-based sequence when several items exist, then adds an extension chosen by
 * extensionFor. The three extension sets decide which URL suffixes are accepted for each media
 * kind.
 */
package com.eldeza.app.data.download

import androidx.compose.runtime.internal.StabilityInferred
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import com.eldeza.app.data.network.video.VideoParseResult

/**
 * 下载文件名约定：`{标题}_{清晰度}.{ext}`。同一条内容有多个媒体时，
 * 再追加 `_序号`（从 1 开始）。
 */
object VideoDownloads {

    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif")
    private val VIDEO_EXTS = setOf("mp4", "mov", "mkv", "webm", "flv", "ts")
    private val AUDIO_EXTS = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg")

    /**
     * 由内容标题 + 清晰度/序号拼出文件名；标题为空时用平台名代替。
     */
    fun fileNameFor(
        result: VideoParseResult,
        media: VideoMedia,
        index: Int,
        total: Int,
    ): String {
        val title = DownloadPathPolicy.sanitizeName(result.title.trim()).ifBlank { result.platform.displayName }
        val quality = media.quality.trim().takeIf { it.isNotBlank() }?.let { "_" + DownloadPathPolicy.sanitizeName(it) }.orEmpty()
        // For example, index 0 of total 3 gives "_1", while a single item (total 1) gets no
        // suffix.
        val seq = if (total > 1) "_${index + 1}" else ""
        return "$title$quality$seq.${extensionFor(media)}"
    }

    /** 媒体的扩展名：HLS 统一为 ts，否则取 URL 后缀，不在已知列表内时按媒体类型给默认值。 */
    private fun extensionFor(media: VideoMedia): String {
        if (media.isHls) return "ts"
        // The query and fragment are stripped first, so "a/b.MP4?x=1" yields "mp4". A URL with no
        // dot yields its whole lowercased remainder, which then falls to the default.
        val fromUrl = media.url
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.')
            .lowercase()
        return when (media.kind) {
            VideoMediaKind.IMAGE -> fromUrl.takeIf { it in IMAGE_EXTS } ?: "jpg"
            VideoMediaKind.AUDIO -> fromUrl.takeIf { it in AUDIO_EXTS } ?: "m4a"
            VideoMediaKind.VIDEO -> fromUrl.takeIf { it in VIDEO_EXTS } ?: "mp4"
        }
    }
}
