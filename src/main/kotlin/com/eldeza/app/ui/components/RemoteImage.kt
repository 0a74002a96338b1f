/*
 * Loads network images with OkHttp and Skia and shows them in two ways: as an inline RemoteImage
 * over a placeholder background, and in a full-window viewer with zoom, pan and tap handling. Both
 * go through loadRemoteBitmap, which runs on the IO dispatcher and turns any failure into null.
 * insideImage is the hit test for taps and uses the viewer's scale and offset state around the
 * view centre.
 */
package com.eldeza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.ui.BackHandler
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 取回一张网络图片并解码；失败得 null。[headers] 是媒体自带的请求头（Referer、Cookie…）。 */
internal suspend fun loadRemoteBitmap(url: String, headers: Map<String, String> = emptyMap()): ImageBitmap? =
    withContext(Dispatchers.IO) {
        // runCatching covers network errors, a null body and bytes that cannot be decoded, so
        // callers only ever see null.
        runCatching {
            val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
            HttpClients.downloadClient().newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                org.jetbrains.skia.Image.makeFromEncoded(resp.body!!.bytes()).toComposeImageBitmap()
            }
        }.getOrNull()
    }

/** 网络图片：加载中/失败时是一块底色占位。 */
@Composable
fun RemoteImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    contentScale: ContentScale = ContentScale.Crop,
    enableShadow: Boolean = false,
    maxHeight: Dp = Dp.Unspecified,
    onClick: (() -> Unit)? = null,
    headers: Map<String, String> = emptyMap(),
) {
    // Keyed only on url, so a change of headers alone does not reload the image.
    val bitmap by produceState<ImageBitmap?>(null, url) { value = loadRemoteBitmap(url, headers) }
    // heightIn with an unspecified max leaves the height unbounded. The shadow is added before the
    // clip, so it is drawn outside the clipped shape.
    var m = modifier.heightIn(max = maxHeight)
    if (enableShadow) m = m.shadow(4.dp, shape)
    m = m.clip(shape).background(MaterialTheme.colorScheme.surfaceVariant)
    if (onClick != null) m = m.clickable(onClick = onClick)
    Box(m, contentAlignment = Alignment.Center) {
        bitmap?.let { Image(it, contentDescription, Modifier.fillMaxWidth(), contentScale = contentScale) }
    }
}

/** 点击位置是否落在当前缩放、平移后的图片范围内（以视图中心为原点）。 */
internal fun insideImage(
    imageW: Float,
    imageH: Float,
    viewCenter: Offset,
    absScale: androidx.compose.runtime.MutableFloatState,
    offset: androidx.compose.runtime.MutableState<Offset>,
    tap: Offset,
): Boolean {
    // Computes the half extents of the scaled image around its centre, which is the view centre
    // moved by offset. For example, a 200×100 image at scale 2 with zero offset covers x ±200 and
    // y ±100 around the centre.
    val halfW = imageW * absScale.floatValue / 2f
    val halfH = imageH * absScale.floatValue / 2f
    val cx = viewCenter.x + offset.value.x
    val cy = viewCenter.y + offset.value.y
    return tap.x in (cx - halfW)..(cx + halfW) && tap.y in (cy - halfH)..(cy + halfH)
}

/**
 * 全窗口看图层：滚轮缩放、拖动平移、双击复位、点图片外或 Esc 关闭。[url] 为 null 时不显示。
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun ImageViewerOverlay(url: String?, httpHeaders: Map<String, String>, onDismiss: () -> Unit) {
    // Keeps the last non-null url, so the fade-out can still draw the image after url becomes
    // null. Until a url has been shown, nothing is composed.
    val shownUrl = remember { mutableStateOf<String?>(null) }
    if (url != null) shownUrl.value = url
    val current = shownUrl.value ?: return
    // The back handler is enabled only while url is non-null, so it is off during the fade-out.
    BackHandler(enabled = url != null) { onDismiss() }
    AnimatedVisibility(url != null, enter = fadeIn(tween(160)), exit = fadeOut(tween(120))) {
        val bitmap = produceState<ImageBitmap?>(null, current) { value = loadRemoteBitmap(current, httpHeaders) }
        val viewSize = remember { mutableStateOf(IntSize.Zero) }
        val bmp = bitmap.value
        // 适配倍率：图片按 Fit 放进视图时的绝对缩放。
        val fitRatio = if (bmp != null && viewSize.value.width > 0) {
            // For example, a 1000×500 view and a 2000×500 bitmap give min(0.5, 1.0) = 0.5. While
            // the size or the bitmap is not yet known, the ratio is 1.
            min(viewSize.value.width / bmp.width.toFloat(), viewSize.value.height / bmp.height.toFloat())
        } else 1f
        // Reset to fitRatio whenever the image or the fit ratio changes, for instance after the
        // window is resized.
        val absScale = remember(current, fitRatio) { mutableFloatStateOf(fitRatio) }
        // The pan offset resets only when the shown URL changes.
        val offset = remember(current) { mutableStateOf(Offset.Zero) }
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))
                .onSizeChanged { viewSize.value = it }
                .onPointerEvent(PointerEventType.Scroll) { e ->
                    val dy = e.changes.first().scrollDelta.y
                    // Each scroll step multiplies or divides by 1.1, clamped between a quarter of
                    // fitRatio and eight times fitRatio; at fit 0.5 the range is 0.125 to 4.
                    absScale.floatValue = (absScale.floatValue * if (dy < 0) 1.1f else 1f / 1.1f)
                        .coerceIn(fitRatio / 4f, fitRatio * 8f)
                }
                .pointerInput(current, bmp) { detectImageDrag(offset) }
                .pointerInput(current, bmp, fitRatio) {
                    // Tap handling gets the bitmap size, which is 0 while loading, and the view
                    // centre. The pointerInput keys restart it when the image or the fit ratio
                    // changes.
                    detectImageTaps(
                        fitRatio, absScale, offset, onDismiss,
                        (bmp?.width ?: 0).toFloat(), (bmp?.height ?: 0).toFloat(),
                        Offset(size.width / 2f, size.height / 2f),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            ImageViewerContent(fitRatio, absScale, offset, bitmap)
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Text("✕", color = Color.White)
            }
        }
    }
}
