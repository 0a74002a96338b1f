/*
 * Shows a full-window black overlay that previews a VideoMedia with one of two players: the
 * ffplay-based FfplayPlayer, or a JavaFX player inside a SwingPanel. For the JavaFX player,
 * VideoPreviewOverlay builds a PreviewSource on the IO dispatcher through prepareSource.
 * VideoPlayer then opens that source's uri in an FxVideoController, and PlayerControls reads the
 * controller's position, duration, rate and mute state and calls back into it. The fullscreen flag
 * lives in the overlay, is mirrored to PreviewFullscreen, and is cleared first by back or Esc
 * before the overlay closes. Each prepared session is cancelled when the media changes or the
 * overlay leaves composition.
 */
package com.eldeza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.video.VideoMedia
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.preview.FfplayManager
import com.eldeza.app.data.preview.HlsPreviewSession
import com.eldeza.app.data.preview.Mp4PreviewSession
import com.eldeza.app.ui.BackHandler
import com.eldeza.app.ui.EngineInstallPrompt
import java.util.Locale
import javafx.embed.swing.JFXPanel
import javafx.util.Duration
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "YunX-VideoPreview"

/** Seek 接受的容差:到位判定(毫秒)。*/
private const val SEEK_TOLERANCE_MS = 300L

/** Seek 最长等待时间(毫秒)。*/
private const val SEEK_TIMEOUT_MS = 1500L

/**
 * Rates offered in the speed row. PlayerControls highlights an entry when controller.rate is
 * within 0.01 of it.
 */
private val SPEEDS = listOf(0.5, 0.75, 1.0, 1.25, 1.5, 2.0)

/**
 * 应用内视频预览遮罩:
 *  - 遮罩铺满窗口,黑色底;
 *  - 播放器带控制条:播放/暂停、可拖动进度条 + 时间、音量、倍速;
 *  - 全屏按钮:设置全屏标记,Esc/返回先退出全屏;
 *  - Esc、系统返回键关闭。
 */
@Composable
fun VideoPreviewOverlay(
    media: VideoMedia?,
    onDismiss: () -> Unit,
) {
    // 退场动画期间保留最后一个 media(否则遮罩会淡出但内容瞬间消失)。
    val shown = remember { mutableStateOf<VideoMedia?>(null) }
    // This assignment runs during composition. When media turns null, shown still holds the
    // previous item, so the fade-out has content to draw. Until the first non-null media arrives,
    // the function returns and composes nothing.
    if (media != null) shown.value = media
    val current = shown.value ?: return
    val visible = media != null

    // The state below is keyed on current, so opening a different media starts with no source, no
    // error and fullscreen off.
    val source = remember(current) { mutableStateOf<PreviewSource?>(null) }
    val error = remember(current) { mutableStateOf<String?>(null) }
    val fullscreen = remember(current) { mutableStateOf(false) }
    // 是否走 ffplay:按设置的预览引擎决定,auto 时看能否找到 ffplay。
    val ffplayMode = remember(current) { mutableStateOf(useFfplay()) }
    // 后台确认/安装完预览引擎后,若拿到 ffplay,无需重开遮罩直接切过去。
    val engineInstalled by EngineInstallPrompt.installed.collectAsState()
    // This only switches from JavaFX to ffplay, and only after engineInstalled becomes positive.
    // An overlay already on ffplay is never switched back here.
    LaunchedEffect(engineInstalled) {
        if (engineInstalled > 0 && !ffplayMode.value) {
            ffplayMode.value = useFfplay()
        }
    }
    // 预览引擎为 auto 且未走 ffplay 时,询问安装预览引擎。
    LaunchedEffect(current) {
        // The engine setting is read from a fresh SettingsRepository each time. The prompt appears
        // only in auto mode, when useFfplay found no ffplay.
        if (!ffplayMode.value && SettingsRepository().previewEngine == "auto") {
            EngineInstallPrompt.ask(EngineInstallPrompt.Reason.PREVIEW)
        }
    }
    // 关闭遮罩时清掉全屏标记(全屏中直接关闭也归位主页)。
    LaunchedEffect(visible) { if (!visible) fullscreen.value = false }

    // 同步全屏标记;离开时复位。
    val isFs = fullscreen.value
    // Keyed on isFs, so the effect reruns on every toggle. Going from off to on, the old onDispose
    // reads true and skips the reset, and the new effect then sets true.
    DisposableEffect(isFs) {
        PreviewFullscreen.set(fullscreen.value)
        onDispose { if (!fullscreen.value) PreviewFullscreen.set(false) }
    }

    // 统一关闭逻辑:全屏中 = 先退出全屏;否则关闭遮罩。Esc / 系统返回键都走它。
    val handleBack = {
        if (fullscreen.value) fullscreen.value = false else onDismiss()
    }

    // Esc、系统返回键关闭。全屏中仅拦一次返回键退全屏。
    BackHandler(enabled = visible) { handleBack() }

    // Fades in over 160 ms and out over 120 ms. The shown state above keeps current alive for the
    // whole exit.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(160)),
        exit = fadeOut(tween(120)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Blank file names fall back to the quality label as the title, the same rule the
            // JavaFX branch uses.
            if (ffplayMode.value) {
                val title = current.fileName.ifBlank { current.quality }
                FfplayPlayer(current, title, fullscreen.value, { fullscreen.value = !fullscreen.value }, onDismiss)
            } else {
            // JavaFX 后端:准备可播源,离开时释放。
            LaunchedEffect(current) {
                // prepared is declared outside withContext so the catch can still reach a session
                // that finished preparing before the cancellation surfaced. The session is closed
                // and the exception rethrown, so the cancellation still completes.
                var prepared: PreviewSource? = null
                try {
                    withContext(Dispatchers.IO) { prepared = prepareSource(current) }
                } catch (e: CancellationException) {
                    prepared?.close()
                    throw e
                }
                val p = prepared
                // A null result, such as a media with a separate audio track, replaces the spinner
                // with a retry message.
                if (p != null) source.value = p else error.value = "预览准备失败,请重试"
            }
            // Runs when current changes or the branch leaves composition. It cancels whichever
            // session type was prepared, then clears source and error so the next media starts at
            // the spinner.
            DisposableEffect(current) {
                onDispose {
                    when (val s = source.value) {
                        is PreviewSource.Local -> s.session.cancel()
                        is PreviewSource.Hls -> s.session.cancel()
                        null -> Unit
                    }
                    source.value = null
                    error.value = null
                }
            }

            val err = error.value
            val src = source.value
            // The error wins over everything else. The spinner shows while the source is still
            // null, and the player appears only once both checks pass.
            when {
                err != null -> Text(
                    text = err,
                    color = Color(0xFFE6E6E6),
                    style = MaterialTheme.typography.bodyMedium,
                )
                src == null -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "正在准备预览…",
                        color = Color(0xFFE6E6E6),
                    )
                }
                else -> VideoPlayer(
                    source = src.uri,
                    title = current.fileName.ifBlank { current.quality },
                    fullscreen = fullscreen.value,
                    onToggleFullscreen = { fullscreen.value = !fullscreen.value },
                    onClose = onDismiss,
                )
            }
            }

            // 关闭按钮:右上角。
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            ) {
                // The Box draws this button after the player, so it sits above the video area.
                Text(text = "✕", color = Color.White)
            }
        }
    }
}

/**
 * 为指定媒体准备可播源:
 *  - 已有 PQ 预览地址 → MP4 会话;
 *  - HLS → 本地代理会话;
 *  - 分离音视频 → 无法准备(返回 null);
 *  - 其它 → 直连地址的 MP4 会话。
 */
internal fun prepareSource(media: VideoMedia): PreviewSource? {
    // The order of checks decides the session type. A non-blank previewUrl wins even when the
    // media is also HLS or has an audioUrl, and the MP4 session then plays previewUrl.
    if (media.previewUrl.isNotBlank()) {
        val session = Mp4PreviewSession.prepare(media.previewUrl, media.headers) ?: return null
        return PreviewSource.Local(session)
    }
    // HLS playback uses the media's main url with the same headers.
    if (media.isHls) {
        val session = HlsPreviewSession.prepare(media.url, media.headers) ?: return null
        return PreviewSource.Hls(session)
    }
    // Media with a separate audio stream gets no source, so the overlay shows its failure message.
    if (media.audioUrl.isNotBlank()) return null
    // Every other media plays its direct url. A failed prepare also yields null here.
    val session = Mp4PreviewSession.prepare(media.url, media.headers) ?: return null
    return PreviewSource.Local(session)
}

/** 按设置选择预览引擎:javafx / ffplay 强制;其余(auto)按能否找到 ffplay。 */
private fun useFfplay(): Boolean =
    when (SettingsRepository().previewEngine) {
        "javafx" -> false
        "ffplay" -> true
        else -> FfplayManager.locate() != null
    }

/**
 * 播放器:视频画面(SwingPanel 托管 JFXPanel)
 * + 控制条(播放/暂停、可拖动进度条与时间、音量、倍速、全屏、关闭)。
 */
@Composable
private fun VideoPlayer(
    source: String,
    title: String,
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onClose: () -> Unit,
) {
    // The panel is remembered without a key, so it survives a change of source. Each new
    // controller, keyed on source, wraps the same JFXPanel.
    val panel = remember { JFXPanel() }
    val controller = remember(source) { FxVideoController(panel) }

    // When source changes, Compose runs the old onDispose before the new effect, so the previous
    // controller is disposed before the new one opens.
    DisposableEffect(source) {
        controller.open(source)
        onDispose { controller.dispose() }
    }

    Column(Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            val err = controller.error
            if (err != null) {
                Text(text = err, color = Color(0xFFE6E6E6))
            } else {
                // factory hands SwingPanel the remembered panel, the same instance the controller
                // draws into.
                SwingPanel(
                    background = Color.Black,
                    factory = { panel },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        PlayerControls(controller, title, fullscreen, onToggleFullscreen, onClose)
    }
}

@Composable
private fun PlayerControls(
    controller: FxVideoController,
    title: String,
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onClose: () -> Unit,
) {
    // 拖动中的进度条位置(0..1);拖动时不被播放位置覆盖,松手才 seek。
    val dragging = remember { mutableStateOf(false) }
    // The fraction the user is dragging to. It stays separate from the position so playback
    // updates don't move the thumb mid-drag.
    val dragFraction = remember { mutableStateOf(0f) }
    val speedMenu = remember { mutableStateOf(false) }

    val duration = controller.durationMs
    val hasDuration = duration > 0
    // While dragging, the time label follows the thumb. For example, a duration of 120000 ms and a
    // fraction of 0.25 give 30000 ms, shown as "00:30".
    val displayPos = if (dragging.value) (dragFraction.value * duration).toLong() else controller.positionMs
    // hasDuration prevents dividing by zero before the duration is known. coerceIn keeps the thumb
    // at the end if the position runs past the duration.
    val sliderValue = if (hasDuration) (displayPos.toFloat() / duration).coerceIn(0f, 1f) else 0f

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF141414))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { controller.togglePlay() }) {
                Icon(
                    imageVector = if (controller.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (controller.playing) "暂停" else "播放",
                    tint = Color.White,
                )
            }

            Text(
                text = formatTime(displayPos),
                color = Color(0xFFDDDDDD),
                style = MaterialTheme.typography.labelMedium,
            )
            // Every change only updates the drag state. A single seek happens when the drag
            // finishes, and dragging is cleared afterwards so the position takes over again.
            Slider(
                value = sliderValue,
                onValueChange = { dragging.value = true; dragFraction.value = it },
                onValueChangeFinished = {
                    if (hasDuration) controller.seekTo((dragFraction.value * duration).toLong())
                    dragging.value = false
                },
                enabled = hasDuration,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            Text(
                text = if (hasDuration) formatTime(duration) else "--:--",
                color = Color(0xFFDDDDDD),
                style = MaterialTheme.typography.labelMedium,
            )

            Spacer(Modifier.width(4.dp))
            IconButton(onClick = { controller.toggleMute() }) {
                Icon(
                    imageVector = if (controller.muted) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
                    contentDescription = if (controller.muted) "取消静音" else "静音",
                    tint = Color.White,
                )
            }

            // Toggles the speed row under the main controls. The label shows the current rate,
            // such as "1.5x".
            TextButton(onClick = { speedMenu.value = !speedMenu.value }) {
                Icon(
                    imageVector = Icons.Rounded.Speed,
                    contentDescription = "播放速度",
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(2.dp))
                Text(text = "${controller.rate.fmtRate()}x", color = Color.White, style = MaterialTheme.typography.labelMedium)
            }

            IconButton(onClick = onToggleFullscreen) {
                Icon(
                    imageVector = if (fullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                    contentDescription = if (fullscreen) "退出全屏" else "全屏",
                    tint = Color.White,
                )
            }
            // Draws the two diagonals of a 20 dp box as the close glyph, with rounded ends.
            IconButton(onClick = onClose) {
                // 自绘 ✕。
                Canvas(Modifier.size(20.dp)) {
                    val col = Color.White
                    val w = 2.dp.toPx()
                    drawLine(col, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = w, cap = StrokeCap.Round)
                    drawLine(col, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = w, cap = StrokeCap.Round)
                }
            }
        }

        if (speedMenu.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "倍速",
                    color = Color(0xFF9E9E9E),
                    style = MaterialTheme.typography.labelSmall,
                )
                for (rate in SPEEDS) {
                    // The tolerance absorbs floating-point differences between the stored rate and
                    // the list entries.
                    val selected = abs(controller.rate - rate) < 0.01
                    TextButton(
                        onClick = { controller.applyRate(rate); speedMenu.value = false },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text(
                            text = "${rate.fmtRate()}x",
                            color = if (selected) MaterialTheme.colorScheme.primary else Color(0xFFDDDDDD),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }

        // The title row is left out entirely when the title is blank.
        if (title.isNotBlank()) {
            Text(
                text = title,
                color = Color(0xFF9E9E9E),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
    }
}

/** 毫秒 → "mm:ss" 或 "h:mm:ss"。 */
fun formatTime(ms: Long): String {
    // Negative input clamps to zero, and integer division drops the leftover milliseconds. For
    // example, 3725000 ms gives 3725 s, so h=1, m=2, s=5 and "1:02:05". 65000 ms has no hours and
    // gives "01:05". Locale.US keeps the digits ASCII.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%02d:%02d", m, s)
}

/** Duration → 毫秒(NaN / Indefinite 返回 0)。 */
private fun durationToMillis(duration: Duration?): Long {
    // Duration.toMillis returns a double. NaN, infinite, zero and negative values all map to 0,
    // and anything else is truncated, so 1500.7 becomes 1500.
    if (duration == null) return 0L
    val ms = duration.toMillis()
    return if (ms.isFinite() && ms > 0) ms.toLong() else 0L
}

/**
 * Whole rates print without a decimal, so 1.0 gives "1" and 2.0 gives "2", while 0.75 prints as
 * "0.75".
 */
private fun Double.fmtRate(): String =
    if (this == toLong().toDouble()) toLong().toString() else toString()
