/*
 * Plays a media URI through JavaFX inside a Swing JFXPanel and mirrors its playback state into
 * Compose state. open queues player creation on the FX thread, where listeners on the player copy
 * position, status, mute and rate into the Compose fields. The controls post their work to the FX
 * thread and do nothing while no player is set. Seeks run one at a time: the newest requested
 * target waits in desiredMs, and a seek ends when the reported time lands within 300 ms of its
 * target or after a 1.5 s timeout. dispose releases the player on the FX thread, after any queued
 * open block.
 */
package com.eldeza.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.eldeza.app.util.Log

import java.awt.Color
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.util.Duration

/**
 * Drives a JavaFX [MediaPlayer] rendered into a [JFXPanel] and mirrors its
 * playback state into Compose state.
 */
internal class FxVideoController(private val panel: JFXPanel) {
    private var player: MediaPlayer? = null
    private var mediaView: MediaView? = null
    private var sceneWidth: Double = 0.0
    private var sceneHeight: Double = 0.0
    private var disposed = false
    /**
     * Latest requested seek target not yet started; a newer seekTo overwrites it, so targets
     * requested during an active seek are dropped except the last.
     */
    private var desiredMs: Long? = null
    /**
     * Target of the seek in progress, or null when none is running; seekTo starts a seek right
     * away only while this is null.
     */
    private var activeTargetMs: Long? = null
    /**
     * Captured only when a seek chain starts, so chained seeks keep the playing state from before
     * the first one.
     */
    private var resumeAfterSeek = false
    /**
     * Rate that finishSeek reapplies after each completed seek.
     */
    private var desiredRate: Double = 1.0
    private var seekTimeout: PauseTransition? = null

    var playing by mutableStateOf(false)
    var positionMs by mutableStateOf(0L)
    var durationMs by mutableStateOf(0L)
    var muted by mutableStateOf(false)
    var rate by mutableStateOf(1.0)
    var error by mutableStateOf<String?>(null)

    fun open(uri: String) {
        JavaFxRuntime.ensureInitialized()
        Platform.runLater {
            // dispose may have run before this queued block, so no player is created then.
            if (disposed) return@runLater
            runCatching {
                val loaded = Media(uri)
                val fxPlayer = MediaPlayer(loaded).also { player = it }
                mediaView = MediaView(fxPlayer).apply { isPreserveRatio = true }
                panel.background = Color.BLACK

                // Rebuild JavaFX scene when panel is resized
                panel.addComponentListener(object : ComponentAdapter() {
                    override fun componentResized(e: ComponentEvent) {
                        // Resize events arrive on the AWT thread, so the scene rebuild is moved to
                        // the FX thread.
                        Platform.runLater { applyScene() }
                    }
                })

                loaded.errorProperty().addListener { _, _, err ->
                    if (err != null) {
                        Log.e("YunX-VideoPreview", "媒体加载失败: ${err.type} ${err.message}", err)
                        error = "媒体加载失败：${err.message}"
                    }
                }
                fxPlayer.setOnError {
                    val e = fxPlayer.error
                    Log.e("YunX-VideoPreview", "播放失败: ${e?.type} ${e?.message}", e!!)
                    error = "播放失败：${e.message}"
                }
                fxPlayer.setOnReady {
                    durationMs = toMillis(loaded.duration)
                    fxPlayer.play() // auto-play after ready
                }

                fxPlayer.currentTimeProperty().addListener { _, _, time ->
                    val ms = toMillis(time)
                    positionMs = ms
                    // With a target of 10000, a reported 9800 differs by 200, which is within 300,
                    // so the seek finishes; a reported 9600 leaves it waiting for the timeout.
                    activeTargetMs?.let { target -> if (kotlin.math.abs(ms - target) <= 300L) finishSeek(fxPlayer) }
                }
                fxPlayer.statusProperty().addListener { _, _, status ->
                    playing = status == MediaPlayer.Status.PLAYING
                }
                fxPlayer.muteProperty().addListener { _, _, value -> muted = value }
                fxPlayer.rateProperty().addListener { _, _, value -> rate = value.toDouble() }
                durationMs = toMillis(loaded.duration)

                // If the panel has no size yet, applyScene returns early and the resize listener
                // builds the scene later.
                applyScene()
                fxPlayer.play() // start playback immediately
            }.onFailure {
                Log.e("YunX-VideoPreview", "JavaFX 播放器创建失败: ${it.message}")
                error = "播放器初始化失败：${it.message}"
            }
        }
    }

    private fun applyScene() {
        val mv = mediaView ?: return
        val w = panel.width.toDouble()
        val h = panel.height.toDouble()
        if (w <= 0 || h <= 0) return
        // The stored size starts at 0.0 and zero sizes are rejected, so the first call with a real
        // size always builds a scene.
        if (w == sceneWidth && h == sceneHeight) return // no change
        sceneWidth = w
        sceneHeight = h

        val root = StackPane(mv).apply {
            background = Background(
                BackgroundFill(javafx.scene.paint.Color.BLACK, null, null)
            )
        }
        val scene = Scene(root, w, h)
        // Binding the fit size to the scene, with the ratio preserved, letterboxes the video on
        // the black StackPane.
        mv.fitWidthProperty().bind(scene.widthProperty())
        mv.fitHeightProperty().bind(scene.heightProperty())
        panel.scene = scene
    }

    fun togglePlay() = post { p ->
        when (p.status) {
            MediaPlayer.Status.PLAYING -> p.pause()
            // Any other status also falls through to play.
            MediaPlayer.Status.PAUSED, MediaPlayer.Status.READY, MediaPlayer.Status.STOPPED -> p.play()
            else -> p.play()
        }
    }
    fun seekTo(ms: Long) {
        Platform.runLater {
            val p = player ?: return@runLater
            desiredMs = ms
            // While a seek is active, only desiredMs is updated and finishSeek picks it up.
            if (activeTargetMs == null) {
                resumeAfterSeek = p.status == MediaPlayer.Status.PLAYING
                startNextSeek()
            }
        }
    }

    private fun startNextSeek() {
        val target = desiredMs ?: return
        val p = player ?: return
        desiredMs = null
        runCatching {
            activeTargetMs = target
            // Playback is paused during the seek; resumeAfterSeek decides whether it restarts.
            if (p.status == MediaPlayer.Status.PLAYING) p.pause()
            p.seek(Duration.millis(target.toDouble()))
            // The timeout ends the seek if the time listener never reports a position close enough
            // to the target.
            armSeekTimeout()
        }
    }

    private fun finishSeek(p: MediaPlayer) {
        activeTargetMs = null
        seekTimeout?.runCatching { stop() }
        seekTimeout = null
        if (p.rate != desiredRate) runCatching { p.rate = desiredRate }
        // A pending target starts the next seek before any resume, so playback restarts only after
        // the last seek in the chain.
        if (desiredMs != null) startNextSeek() else if (resumeAfterSeek) runCatching { p.play() }
    }

    private fun armSeekTimeout() {
        seekTimeout?.runCatching { stop() }
        seekTimeout = PauseTransition(Duration.millis(1500.0)).apply {
            // Checking activeTargetMs keeps a seek already finished by the time listener from
            // being finished again.
            setOnFinished { player?.takeIf { activeTargetMs != null }?.let(::finishSeek) }
            play()
        }
    }
    /**
     * desiredRate is stored as well so that a later seek restores this rate.
     */
    fun applyRate(value: Double) = post { p -> desiredRate = value; p.rate = value; rate = value }
    fun toggleMute() = post { p -> p.isMute = !p.isMute }
    fun dispose() {
        disposed = true
        // The fields are cleared on the FX thread, after a queued open block has set the player,
        // so post and seek calls queued later are no-ops.
        Platform.runLater {
            val p = player
            player = null
            mediaView = null
            seekTimeout?.runCatching { stop() }
            seekTimeout = null
            activeTargetMs = null
            desiredMs = null
            runCatching { p?.stop() }
            runCatching { p?.dispose() }
            runCatching { panel.scene = null }
        }
    }

    /**
     * Runs the block on the FX thread against the current player; exceptions from the block are
     * swallowed.
     */
    private fun post(block: (MediaPlayer) -> Unit) {
        Platform.runLater {
            val p = player ?: return@runLater
            runCatching { block(p) }
        }
    }
}
