/*
 * Builds the download file name for one media item of a parse result. fileNameFor joins a
 * sanitized title, an optional quality suffix and an optional order suffix, then asks extensionOf
 * for the extension.
 */
package com.eldeza.app.data.download

import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import com.eldeza.app.data.network.video.VideoParseResult
import java.util.Locale

/**
 * 把视频媒体映射成下载文件名：
 * - 类型：HLS 取 ts；否则取 URL 扩展名，不在该媒体类型的已知扩展内时用该类型的默认扩展。
 * - 文件名：标题 + 画质 + 序号；总数多于一个时加序号。
 */
object VideoDownloads {

    fun fileNameFor(
        result: VideoParseResult,
        media: VideoMedia,
        index: Int,
        total: Int,
    ): String {
        // If the title is blank after sanitizing, the platform's display name is used instead.
        val title = DownloadPathPolicy.sanitizeName(result.title.trim())
            .ifBlank { result.platform.displayName }
        val quality = media.quality.trim()
            .takeIf { it.isNotBlank() }
            ?.let { "_${DownloadPathPolicy.sanitizeName(it)}" }
            .orEmpty()
        // index is zero-based, so index 0 of 3 gives "_1"; when total is 1 or less there is no
        // suffix.
        val order = if (total > 1) "_${index + 1}" else ""
        return "$title$quality$order.${extensionOf(media)}"
    }

    private fun extensionOf(media: VideoMedia): String {
        // HLS 一律落成 .ts。
        if (media.isHls) return "ts"
        // 去掉查询串和锚点后取最后一个点之后的部分。
        val fromUrl = media.url.substringBefore('?').substringBefore('#')
            .substringAfterLast('.').lowercase(Locale.ROOT)
        // If the URL has no dot, substringAfterLast returns the whole string, so it misses every
        // set and the kind's default is used.
        return when (media.kind) {
            // 只保留已知扩展，其余一律用该类型的默认扩展。
            VideoMediaKind.IMAGE -> if (fromUrl in IMAGE_EXTS) fromUrl else "jpg"
            VideoMediaKind.AUDIO -> if (fromUrl in AUDIO_EXTS) fromUrl else "m4a"
            VideoMediaKind.VIDEO -> if (fromUrl in VIDEO_EXTS) fromUrl else "mp4"
        }
    }

    /**
     * These sets are lowercase, which is why the URL part is lowercased before the lookup, so
     * "v.MOV" gives "mov".
     */
    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif")
    private val VIDEO_EXTS = setOf("mp4", "mov", "mkv", "webm", "flv", "ts")
    private val AUDIO_EXTS = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg")
}
