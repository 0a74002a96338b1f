/*
 * Shows an FFplay-based preview of a video. It locates the FFplay executable and a playable URL,
 * then passes them with the media's headers and the title to an FfplayPreviewController, which is
 * started in a DisposableEffect. On every global positioning the picture area reports its window
 * position and size to the controller. The control row reads playback state from the controller
 * and calls its toggles. When either the executable or the URL is missing, only a message is
 * shown.
 */
package com.eldeza.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.preview.FfplayManager

private val TEXT = Color(0xFFE6E6E6)

/**
 * FFplay 预览：画面区交给 [FfplayPreviewController]（Windows 上嵌入本窗口，其余系统为独立窗口），
 * 下面是播放/暂停、静音、进度、全屏、关闭。
 */
@Composable
internal fun FfplayPlayer(
    media: VideoMedia,
    title: String,
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Looked up once while this composable stays in composition; a new media does not repeat the
    // lookup.
    val exe = remember { FfplayManager.locate() }
    val url = remember(media) { FfplayManager.urlFor(media) }
    // The early return comes before the controller is built, so in this case no controller is
    // created or started.
    if (exe == null || url == null) {
        Text(if (exe == null) "未找到 FFplay，无法预览" else "该视频暂时无法在线预览", color = TEXT)
        return
    }
    // Keyed on media, so a new media builds a new controller, and the DisposableEffect keyed on
    // the controller then disposes the old one's effect and starts the new one.
    val controller = remember(media) { FfplayPreviewController(exe, url, FfplayManager.headersFor(media), title) }
    DisposableEffect(controller) {
        controller.start()
        FfplayStageDispose(controller)
    }
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier.weight(1f).fillMaxWidth().onGloballyPositioned { c ->
                val p = c.positionInWindow()
                // Bounds are passed as whole window pixels, taken from positionInWindow and the
                // layout size.
                controller.updateBounds(p.x.toInt(), p.y.toInt(), c.size.width, c.size.height)
            },
            contentAlignment = Alignment.Center,
        ) {
            controller.frozenFrame?.let { Image(it, null, Modifier.fillMaxSize()) }
            val err = controller.error
            if (err != null) Text(err, color = TEXT)
            else if (controller.embedded != true) Text(controller.statusText, color = TEXT)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = controller::togglePlayPause) { Text(if (controller.playing) "暂停" else "播放", color = TEXT) }
            TextButton(onClick = controller::toggleMute) { Text(if (controller.muted) "取消静音" else "静音", color = TEXT) }
            Text("${clock(controller.positionMs)} / ${clock(controller.durationMs)}", color = TEXT, modifier = Modifier.weight(1f))
            TextButton(onClick = onToggleFullscreen) { Text(if (fullscreen) "退出全屏" else "全屏", color = TEXT) }
            TextButton(onClick = onDismiss) { Text("关闭", color = TEXT) }
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds. For example, 125000 ms gives 125 s and "2:05". Minutes
 * are never folded into hours.
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
