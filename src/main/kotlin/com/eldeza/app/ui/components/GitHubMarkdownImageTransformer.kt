/*
 * Supplies images to the Markdown renderer through ImageTransformer. transform starts from any
 * cached bitmap for the link and lets TransformBitmap produce the value. Decoded results are
 * stored per original URL in a concurrent map shared by all callers, and downloads are limited by
 * a four-permit semaphore. decode turns raster bytes or SVG documents into bitmaps, and
 * preprocessReadme rewrites README text before rendering so that relative images and links point
 * at the repository.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.mikepenz.markdown.model.ImageData
import com.mikepenz.markdown.model.ImageTransformer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.svg.SVGDOM

/**
 * Markdown（README、公告）里的图片：按地址取回并解码（SVG 徽章也画成位图），解码结果按原地址缓存；
 * GitHub 上的图片先走 [mirrorPrefix] 镜像，失败再直连（见 [FetchAndDecode]）。
 */
object GitHubMarkdownImageTransformer : ImageTransformer {
    class Payload(val bytes: ByteArray, val contentType: String)
    class Decoded(val image: ImageBitmap, val naturalSize: Size)
    class ImageTarget(val url: String)

    /** 同时下载的图片数。 */
    internal val semaphore = Semaphore(4)

    /**
     * Volatile, so a prefix set on one thread is seen by loaders on other threads. setMirrorPrefix
     * turns blank input into null.
     */
    @Volatile
    var mirrorPrefix: String? = null
        private set

    private val cache = ConcurrentHashMap<String, Decoded>()
    private val githubHosts = setOf("github.com", "raw.githubusercontent.com", "user-images.githubusercontent.com",
        "private-user-images.githubusercontent.com", "objects.githubusercontent.com")

    fun setMirrorPrefix(prefix: String?) {
        mirrorPrefix = prefix?.takeIf { it.isNotBlank() }
    }

    fun cachedBitmap(url: String): ImageBitmap? = cache[url]?.image

    fun put(url: String, image: ImageBitmap, naturalSize: Size) {
        cache[url] = Decoded(image, naturalSize)
    }

    /**
     * The query and fragment are cut off before the extension check, so "a.svg?x=1#y" counts as
     * SVG. Any URL that contains img.shields.io also counts.
     */
    fun isSvgUrl(url: String): Boolean =
        url.substringBefore('?').substringBefore('#').endsWith(".svg", ignoreCase = true) || "img.shields.io" in url

    /**
     * Only the host is compared, in lowercase, against the set above. A URL that cannot be parsed,
     * or has no host, gives false.
     */
    fun shouldMirror(url: String): Boolean =
        runCatching { java.net.URI(url).host?.lowercase() in githubHosts }.getOrDefault(false)

    /** 解码位图或 SVG；SVG 按其自身尺寸（没有时 120×20）画成位图。 */
    fun decode(bytes: ByteArray, svg: Boolean): Decoded? = runCatching {
        if (!svg) {
            val image = Image.makeFromEncoded(bytes)
            return@runCatching Decoded(image.toComposeImageBitmap(), Size(image.width.toFloat(), image.height.toFloat()))
        }
        val dom = SVGDOM(Data.makeFromBytes(bytes))
        val root = dom.root
        // Missing or non-positive sizes fall back to the defaults. For example, width 0 and height
        // 28 give a 120×28 canvas.
        val w = root?.width?.value?.takeIf { it > 0 } ?: 120f
        val h = root?.height?.value?.takeIf { it > 0 } ?: 20f
        dom.setContainerSize(w, h)
        // The pixel buffer is rounded up, so an SVG 88.5 wide gets 89 pixel columns, while
        // naturalSize keeps 88.5.
        val bitmap = Bitmap().apply { allocN32Pixels(kotlin.math.ceil(w).toInt(), kotlin.math.ceil(h).toInt()) }
        dom.render(Canvas(bitmap))
        Decoded(bitmap.asComposeImageBitmap(), Size(w, h))
    }.getOrNull()

    private fun Bitmap.asComposeImageBitmap(): ImageBitmap = Image.makeFromBitmap(this).toComposeImageBitmap()

    suspend fun loadImage(url: String): ImageBitmap? = LoadImageDeferred(url).load()

    /**
     * README 预处理：相对地址的图片与链接改成仓库 [branch] 上的绝对地址；只保留与当前明暗主题相符的
     * `#gh-dark-mode-only` / `#gh-light-mode-only` 图片。
     */
    fun preprocessReadme(readme: String, owner: String, repo: String, branch: String, useDark: Boolean): String {
        val raw = "https://raw.githubusercontent.com/$owner/$repo/$branch/"
        val blob = "https://github.com/$owner/$repo/blob/$branch/"
        val drop = if (useDark) "#gh-light-mode-only" else "#gh-dark-mode-only"
        fun absolute(base: String, target: String) =
            if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:|^#|^//").containsMatchIn(target)) target else base + target.removePrefix("./").removePrefix("/")
        // The order matters. Theme-specific images are removed first, then image URLs are made
        // absolute, then HTML img tags become Markdown images. Links are rewritten last, and their
        // lookbehind skips a [ that follows !, so image targets do not become blob URLs.
        return readme
            .replace(Regex("!\\[[^\\]]*]\\([^)]*$drop\\)")) { "" }
            .replace(Regex("<img[^>]*$drop[^>]*>")) { "" }
            .replace(Regex("(!\\[[^\\]]*]\\()([^)\\s]+)")) { it.groupValues[1] + absolute(raw, it.groupValues[2]) }
            .replace(Regex("<img([^>]*?)src=\"([^\"]+)\"([^>]*)>")) { "![](${absolute(raw, it.groupValues[2])})" }
            .replace(Regex("(?<!!)(\\[(?:[^\\[\\]]|!\\[[^\\]]*]\\([^)]*\\))*]\\()([^)\\s]+)")) { it.groupValues[1] + absolute(blob, it.groupValues[2]) }
    }

    @Composable
    override fun transform(link: String): ImageData? {
        // The initial value is the cached bitmap, so a cached image shows at once; the producer
        // restarts when link changes.
        val bitmap by produceState(cachedBitmap(link), link) { TransformBitmap(ImageTarget(link)).produce(this) }
        return bitmap?.let { ImageData(BitmapPainter(it)) }
    }

    @Composable
    override fun intrinsicSize(painter: Painter): Size = painter.intrinsicSize
}
