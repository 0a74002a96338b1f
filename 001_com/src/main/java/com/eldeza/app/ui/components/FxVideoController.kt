/*
 * Plays a media URI inside a Swing JFXPanel by building a JavaFX MediaPlayer and MediaView on the
 * JavaFX thread, and mirrors the player's error, status, position, duration, mute and rate into
 * Compose state for the UI. The public calls queue their work with Platform.runLater, so they
 * reach the player, the view and the seek fields on the JavaFX thread. Seeks run one at a time: a
 * new target waits while one is active. A seek ends when the position comes within 300 ms of its
 * target or after a 1.5 s timeout, and then the newest waiting target is applied or playback
 * resumes. The player-side calls do nothing until open has loaded a player, and dispose stops the
 * player and clears the panel's scene.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.util.Log
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.event.ActionEvent
import javafx.scene.Scene
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.util.Duration
import kotlin.math.abs

/**
 * 一个 [JFXPanel] 内的 JavaFX 视频播放器会话。
 * 负责创建 [MediaView]/[MediaPlayer]、将其附着到面板，并通过 Compose
 * `mutableStateOf` 字段将错误、播放状态、位置与时长等暴露给 UI。
 */
internal class FxVideoController(private val panel: JFXPanel) {
    /**
     * Set by the media and player error listeners, or when creating the player throws; each
     * message carries a prefix naming the stage that failed.
     */
    var error by mutableStateOf<String?>(null)
    var playing by mutableStateOf(false)
    var positionMs by mutableStateOf(0L)
    /**
     * Stays 0 while the duration is unknown or indefinite (see toMillis); it is read at load and
     * again in onReady.
     */
    var durationMs by mutableStateOf(0L)
    var muted by mutableStateOf(false)
    var rate by mutableStateOf(1.0)

    /**
     * Null before loadMedia runs and after dispose, so runOnPlayer and requestSeek skip their
     * work.
     */
    private var player: MediaPlayer? = null

    private var mediaView: MediaView? = null
    /**
     * Holds the panel size the current scene was built for; layoutVideo builds a new scene only
     * when the size differs.
     */
    private var sceneWidth = 0.0
    private var sceneHeight = 0.0
    /**
     * Written by dispose on the caller's thread and read by loadMedia on the JavaFX thread, so a
     * dispose that lands before the queued load stops any player from being created.
     */
    @Volatile
    private var disposed = false

    /**
     * [latestTargetMs] 保存最新的待执行 seek 目标；[activeTargetMs] 是正在执行的 seek 目标，
     * 非空时新的目标要等当前 seek 结束后才提交。
     */
    private var latestTargetMs: Long? = null
    private var activeTargetMs: Long? = null
    /**
     * Captured only when a seek starts with none active, so chained seeks keep the original
     * playing state.
     */
    private var resumeAfterSeek = false
    /**
     * Last rate passed to applyRate; endSeek restores it if the player's rate differs.
     */
    private var desiredRate = 1.0

    // seek 超时保护：超时后结束当前 seek。
    private var seekTimeout: PauseTransition? = null

    fun open(uri: String) {
        JavaFxRuntime.ensureInitialized()
        Platform.runLater { loadMedia(uri) }
    }

    /**
     * Returns early when there is no view, the size is zero or the size is unchanged. For example,
     * a resize from 800x450 to 1024x576 builds a new black scene, while a repeated 1024x576 event
     * does nothing.
     */
    internal fun layoutVideo() {
        val mv = mediaView ?: return
        val panelW = panel.width.toDouble()
        val panelH = panel.height.toDouble()
        if (panelW <= 0 || panelH <= 0) return
        if (panelW == sceneWidth && panelH == sceneHeight) return
        sceneWidth = panelW
        sceneHeight = panelH

        val pane = StackPane(mv)
        pane.background = Background(BackgroundFill(Color.BLACK, null, null))
        val scene = Scene(pane, panelW, panelH)
        // 根据面板尺寸变化同步 MediaView 尺寸。
        mv.fitWidthProperty().bind(scene.widthProperty())
        mv.fitHeightProperty().bind(scene.heightProperty())
        panel.scene = scene
    }

    fun togglePlay() = runOnPlayer { it.togglePlayback() }

    fun seekTo(ms: Long) {
        // 在 JavaFX 线程上记录最新目标并提交（见 [requestSeek]、[applyLatestSeek]）。
        Platform.runLater { requestSeek(ms) }
    }

    /**
     * JavaFX 线程。用最新目标调用 [MediaPlayer.seek]；由 [requestSeek] 调用，
     * seek 结束时若仍有待执行目标也会再次调用。
     */
    private fun applyLatestSeek() {
        val target = latestTargetMs ?: return
        val p = player ?: return
        // Cleared before seeking, so endSeek only chains targets that arrive after this seek
        // started.
        latestTargetMs = null
        runCatching {
            // Set before seek so the currentTime listener can compare positions against it.
            activeTargetMs = target
            // seek 前先暂停播放。
            if (p.status == MediaPlayer.Status.PLAYING) p.pause()
            p.seek(Duration.millis(target.toDouble()))
            startSeekTimeout()
        }
    }

    /**
     * Example: a seek to 10000 starts while playing, and a request for 20000 arrives mid-seek. At
     * position 9800 this method applies 20000. When that seek lands with nothing pending, play
     * resumes because resumeAfterSeek is still true.
     */
    private fun endSeek(p: MediaPlayer) {
        activeTargetMs = null
        seekTimeout?.let { runCatching { it.stop() } }
        seekTimeout = null
        // 恢复期望的播放速率。
        if (p.rate != desiredRate) {
            runCatching { p.rate = desiredRate }
        }
        if (latestTargetMs != null) {
            applyLatestSeek()
        } else if (resumeAfterSeek) {
            runCatching { p.play() }
        }
    }

    private fun startSeekTimeout() {
        seekTimeout?.let { runCatching { it.stop() } }
        // Each seek restarts this 1500 ms timer, which fires onSeekTimeout if the target is never
        // reached.
        seekTimeout = PauseTransition(Duration.millis(1500.0)).apply {
            setOnFinished { onSeekTimeout(it) }
            play()
        }
    }

    fun applyRate(value: Double) = runOnPlayer { applyRateTo(value, it) }

    fun toggleMute() = runOnPlayer { toggleMuteOn(it) }

    fun dispose() {
        // The flag is set at once; the rest of the teardown waits its turn on the JavaFX thread.
        disposed = true
        Platform.runLater {
            val toDispose = player
            // Cleared on the JavaFX thread so runOnPlayer and requestSeek blocks queued later
            // find no player and do nothing.
            player = null
            mediaView = null
            seekTimeout?.let { runCatching { it.stop() } }
            seekTimeout = null
            activeTargetMs = null
            latestTargetMs = null
            disposePlayer(toDispose)
        }
    }

    /** 在 JavaFX 线程上对当前播放器执行 [block]；没有播放器时不执行。 */
    private fun runOnPlayer(block: (MediaPlayer) -> Unit) {
        Platform.runLater {
            val p = player ?: return@runLater
            // Any exception from block is swallowed, so a failed player call leaves the state
            // fields unchanged.
            runCatching { block(p) }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Private 部分
    // ---------------------------------------------------------------------------------------

    private fun loadMedia(uri: String) {
        if (disposed) return
        try {
            val media = Media(uri)
            val mediaPlayer = MediaPlayer(media)
            player = mediaPlayer

            // Preserving the ratio lets the fit bindings in layoutVideo letterbox the video on the
            // black background.
            val mv = MediaView(mediaPlayer).also { it.isPreserveRatio = true }
            mediaView = mv

            // 面板尺寸变化时在 JavaFX 线程上重新布局视频。
            panel.setBackground(java.awt.Color.BLACK)
            panel.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    Platform.runLater { layoutVideo() }
                }
            })
            media.errorProperty().addListener { _, _, e ->
                if (e != null) {
                    Log.e("YunX-VideoPreview", "媒体加载失败: ${e.type} ${e.message}", e)
                    error = "媒体加载失败：${e.message}"
                }
            }
            mediaPlayer.onError = Runnable {
                val e = mediaPlayer.error
                Log.e("YunX-VideoPreview", "播放失败: ${e?.type} ${e?.message}", e!!)
                error = "播放失败：${e.message}"
            }
            // The duration is read again here because it can still be unknown when the media is
            // first created.
            mediaPlayer.onReady = Runnable {
                durationMs = toMillis(media.duration)
                mediaPlayer.play()
            }
            mediaPlayer.currentTimeProperty().addListener { _, _, new ->
                val current = toMillis(new)
                positionMs = current
                // 当前位置到达 seek 目标 300ms 以内时结束 seek。
                val target = activeTargetMs
                // Example: for target 5000, a position of 4750 (250 away) ends the seek, while
                // 5400 (400 away) does not.
                if (target != null && abs(current - target) <= 300L) {
                    endSeek(mediaPlayer)
                }
            }
            mediaPlayer.statusProperty().addListener { _, _, status ->
                playing = status == MediaPlayer.Status.PLAYING
            }
            mediaPlayer.muteProperty().addListener { _, _, m -> muted = m }
            mediaPlayer.rateProperty().addListener { _, _, r -> rate = r.toDouble() }

            // 初始时长；播放器就绪后会再次读取。
            durationMs = toMillis(media.duration)
            // The panel may still have zero size here; layout then waits for the first resize
            // event.
            layoutVideo()
            mediaPlayer.play()
        } catch (t: Throwable) {
            Log.e("YunX-VideoPreview", "JavaFX 播放器创建失败: ${t.message}")
            error = "播放器初始化失败：${t.message}"
        }
    }

    /**
     * Only PLAYING pauses; every other status, including ones not listed, plays.
     */
    private fun MediaPlayer.togglePlayback() {
        when (status) {
            MediaPlayer.Status.PLAYING -> pause()
            MediaPlayer.Status.PAUSED,
            MediaPlayer.Status.READY,
            MediaPlayer.Status.STOPPED -> play()
            else -> play()
        }
    }

    private fun requestSeek(ms: Long) {
        val p = player ?: return
        // Overwritten on each call, so only the newest waiting target survives. Requests for 3000,
        // 4000 and 5000 during one active seek leave just 5000 to apply next.
        latestTargetMs = ms
        if (activeTargetMs == null) {
            // 没有正在执行的 seek：记录此刻是否在播放，seek 结束后据此恢复播放。
            resumeAfterSeek = p.status == MediaPlayer.Status.PLAYING
            applyLatestSeek()
        }
    }

    private fun onSeekTimeout(@Suppress("UNUSED_PARAMETER") e: ActionEvent?) {
        // 超时回退：seek 未按时到达目标时结束 seek，并处理待执行目标。
        val p = player
        // Does nothing if the seek already ended through the position listener.
        if (p != null && activeTargetMs != null) {
            endSeek(p)
        }
    }

    private fun applyRateTo(value: Double, p: MediaPlayer) {
        // Stored first so endSeek restores this rate after a seek; the rate state is also set
        // directly.
        this.desiredRate = value
        p.rate = value
        rate = value
    }

    private fun toggleMuteOn(p: MediaPlayer) {
        p.isMute = !p.isMute
    }

    private fun disposePlayer(toDispose: MediaPlayer?) {
        // Each step is wrapped on its own, so a failing stop still lets dispose and the scene
        // reset run.
        runCatching { toDispose?.stop() }
        runCatching { toDispose?.dispose() }
        runCatching { panel.scene = null }
    }
}

/** JavaFX 时长换成毫秒；未知或无限长记 0。 */
private fun toMillis(d: Duration?): Long =
    if (d == null || d.isUnknown || d.isIndefinite) 0L else d.toMillis().toLong()
