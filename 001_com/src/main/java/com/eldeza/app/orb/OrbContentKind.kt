/*
 * Sorts file names, orb items and media into coarse kind labels ("video", "audio", "image",
 * "text", "file", "folder") and picks a file extension for downloaded media. orbItemKind works
 * through its evidence in a fixed priority order: the item's intent, then the kinds of attached
 * media, then path extensions, then the declared contentKind, then selected parts, the title, and
 * finally the URL path. orbFileKind does the extension lookup for every name-based step.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.network.video.VideoMediaKind
import java.net.URI

/**
 * The query string is dropped before taking the text after the last dot, so "photo.JPG?x=1" gives
 * "jpg" and then "image". A name with no dot is compared as a whole and usually ends as "file".
 */
internal fun orbFileKind(name: String): String = when (name.substringBefore('?').substringAfterLast('.').lowercase()) {
    "mp4", "webm", "mkv", "mov", "flv", "avi", "m4v", "ts" -> "video"
    "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus" -> "audio"
    "jpg", "jpeg", "png", "webp", "gif", "avif", "heic", "heif", "bmp", "tif", "tiff", "svg", "ico", "jfif" -> "image"
    "txt", "md", "srt", "vtt" -> "text"
    else -> "file"
}

internal fun orbItemKind(item: OrbItem): String {
    when (item.intent) {
        "text" -> return "text"
        "cover" -> return "image"
        "audio" -> return "audio"
    }
    val mediaKinds = item.parts.mapNotNull { it.media?.kind }
    if (VideoMediaKind.VIDEO in mediaKinds) return "video"
    if (VideoMediaKind.AUDIO in mediaKinds) return "audio"
    // Any attached media that is neither video nor audio counts as an image.
    if (mediaKinds.isNotEmpty()) return "image"
    val paths = item.paths.map(::orbFileKind)
    val mediaRank = listOf("video", "audio", "image")
    // Rank order wins over path order, so paths "a.png" and "b.mp3" give "audio".
    mediaRank.firstOrNull { it in paths }?.let { return it }
    if (item.contentKind != "file") return item.contentKind
    val selectedParts = item.parts.filter { it.selected }
    // An empty parts list skips this, so "folder" needs at least one part and all parts must be
    // folders.
    if (item.parts.any() && item.parts.all { it.isFolder }) return "folder"
    val selectedKinds = selectedParts.map { orbFileKind(it.name) }
    mediaRank.plus("text").firstOrNull { it in selectedKinds }?.let { return it }
    val detected = orbFileKind(item.title)
    if (detected != "file") return detected
    // A URL that fails to parse, or has a null path, ends as "file".
    return runCatching { URI(item.url).path ?: "" }.map(::orbFileKind).getOrDefault("file")
}

internal fun orbMediaExtension(media: VideoMedia): String {
    val image = setOf("jpg", "jpeg", "png", "webp", "gif", "avif", "bmp", "tif", "tiff")
    // "webm" is also listed here, so webm audio keeps its own extension.
    val audio = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "webm")
    val video = setOf("mp4", "webm", "mkv", "mov", "flv", "avi", "m4v", "ts")
    // Media with a separate audio or motion source gets a fixed default extension.
    if (media.audioUrl.isNotBlank() || media.motionUrl.isNotBlank()) {
        return if (media.kind == VideoMediaKind.IMAGE) "jpg" else "mp4"
    }
    // The file name is tried before the URL path. A name without a dot yields "", which matches no
    // set.
    return listOf(media.fileName, runCatching { URI(media.url).path ?: "" }.getOrDefault(""))
        .map { it.substringAfterLast('.', "").lowercase() }
        .firstOrNull {
            it in when (media.kind) {
                VideoMediaKind.IMAGE -> image
                VideoMediaKind.AUDIO -> audio
                else -> video
            }
        } ?: when (media.kind) {
        VideoMediaKind.IMAGE -> "jpg"
        VideoMediaKind.AUDIO -> "m4a"
        else -> "mp4"
    }
}
