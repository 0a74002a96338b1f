/*
 * Checks a web image or video link and works out a file name and the final URL to download it
 * from. resolve rejects links it will not fetch and builds a cleaned title from the last path
 * segment. HTTPS video playlists ending in .m3u8 are returned at once with the hls flag. Other
 * links are probed with small ranged requests, following same-host redirects one by one. The
 * content type and leading bytes must match before a Target is returned, and every rejection
 * throws through error.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.network.HttpClients
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

internal object OrbBrowserMedia {
    data class Target(val filename: String, val url: String, val hls: Boolean = false)

    private val extensions = mapOf(
        "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/gif" to "gif", "image/avif" to "avif",
        "video/mp4" to "mp4", "video/webm" to "webm"
    )
    /**
     * A host is blocked when it equals an entry or ends with a dot plus that entry, so any
     * subdomain is blocked too.
     */
    private val denied = setOf("youtube.com", "youtu.be", "youtube-nocookie.com", "googlevideo.com", "pan.baidu.com", "yun.baidu.com")

    fun resolve(raw: String, kind: String): Target {
        val original = raw.toHttpUrlOrNull() ?: error("这项内容暂时无法直接保存")
        if (original.port != (if (original.isHttps) 443 else 80) || original.username.isNotEmpty() || original.password.isNotEmpty() ||
            (original.topPrivateDomain() == null || denied.any { blocked -> original.host == blocked || original.host.endsWith(".$blocked") })
        ) error("这项内容暂时无法直接保存")
        /**
         * For "My photo(1).final.jpg" the title becomes "My photo_1__final"; a path ending in "/"
         * gives a blank title and the fallback name.
         */
        val title = original.pathSegments.lastOrNull().orEmpty().substringBeforeLast('.').replace(Regex("[^\\p{L}\\p{N} _-]"), "_").take(70)
            .ifBlank { if (kind == "video") "网页视频" else "网页图片" }
        if (kind == "video" && original.isHttps && original.encodedPath.endsWith(".m3u8", ignoreCase = true)) return Target("$title.mp4", original.toString(), hls = true)
        /**
         * Automatic redirects are off so each hop's Location can be checked before it is followed.
         */
        val client = HttpClients.apiClient().newBuilder().followRedirects(false).callTimeout(8, TimeUnit.SECONDS).build()
        var url = original
        // Follows same-host redirects manually and probes only the first bytes of the content.
        repeat(4) {
            // Asking for 16 bytes is enough for the 12-byte signature check without downloading
            // the whole file.
            client.newCall(Request.Builder().url(url).header("Range", "bytes=0-15").build()).execute().use { response ->
                if (response.isRedirect) {
                    val next = response.header("Location")?.let(url::resolve)
                    if (next == null || next.host != original.host || (url.isHttps && !next.isHttps) || next.port != (if (next.isHttps) 443 else 80) ||
                        next.username.isNotEmpty() || next.password.isNotEmpty()
                    ) error("所选内容跳转到了无法直接保存的地址")
                    // return@use leaves only this use block, so the next repeat pass requests the
                    // new URL; at most three redirects can end in success.
                    url = next; return@use
                }
                val mime = response.body?.contentType()
                val extension = extensions["${mime?.type}/${mime?.subtype}"]
                // The MIME type must equal kind, so kind is expected to be "image" or "video".
                if (!response.isSuccessful || mime?.type != kind || extension == null) error("没有拿到所选的${if (kind == "video") "视频" else "图片"}")
                val source = response.body!!.source()
                if (!source.request(12) || !matchesMagicBytes(extension, source.readByteArray(12))) error("所选内容无法直接保存")
                return Target("$title.$extension", url.toString())
            }
        }
        /**
         * Reached only when all four responses were redirects.
         */
        error("所选内容跳转次数过多")
    }

    // Checks the leading file signature against the expected extension.
    private fun matchesMagicBytes(extension: String, head: ByteArray): Boolean = when (extension) {
        "jpg" -> head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte()
        "png" -> head[0] == 0x89.toByte() && head.readAscii(1, 3) == "PNG"
        "webp" -> head.readAscii(0, 4) == "RIFF" && head.readAscii(8, 4) == "WEBP"
        "gif" -> head.readAscii(0, 3) == "GIF"
        "avif", "mp4" -> head.readAscii(4, 4) == "ftyp"
        "webm" -> head.copyOfRange(0, 4).contentEquals(byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()))
        else -> false
    }

    private fun ByteArray.readAscii(offset: Int, length: Int): String = String(this, offset, length, Charsets.US_ASCII)
}
