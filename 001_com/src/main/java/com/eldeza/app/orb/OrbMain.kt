package com.eldeza.app.orb

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.eldeza.app.AppContext
import java.io.File
import kotlinx.coroutines.delay

/**
 * The Orb's start (`com.eldeza.app.orb.OrbMainKt`): builds [OrbCore], opens its undecorated window
 * and runs [runOrbHost] until a quit, which keeps unfinished items for the next start.
 */
fun main() {
    AppContext.dataDir
    application {
        val core = remember { OrbCore() }
        val expanded = remember { mutableStateOf(true) }
        val quit = { core.requestShutdown(resumeOnNextStart = true) { exitApplication() } }
        Window(
            onCloseRequest = quit,
            title = "Talnoro 卡布",
            undecorated = true,
            transparent = true,
            alwaysOnTop = true,
            state = rememberWindowState(size = DpSize(420.dp, 680.dp)),
        ) {
            RunOrbWindowContent(core, expanded, quit).invoke(this)
        }
        LaunchedEffect(core) { runOrbHost(core, orbControlDirectory(core), quit) }
    }
}

/** Control files (exit/receive/show/toggle .request), the command files in `commands` and `state.json` live here. */
internal fun orbControlDirectory(core: OrbCore): File = File(core.data, "control").apply { File(this, "commands").mkdirs() }

/**
 * The host loop: every 0.5 s the clipboard, the control files and the command files are read and
 * the state snapshot is written; idle workers are released every minute.
 */
internal suspend fun runOrbHost(core: OrbCore, control: File, quit: () -> Unit) {
    val commands = File(control, "commands")
    val publisher = OrbSnapshotPublisher(File(control, "state.json"))
    core.clipboard.prime()
    var ticks = 0L
    while (!core.closing) {
        runCatching { core.pollClipboard() }
        if (drainOrbControlFiles(control, { core.receiving = it }, quit)) return
        OrbPresentation.consume(core, commands, quit)
        publisher.publish(OrbPresentation.snapshot(core).toString())
        if (++ticks % 120 == 0L) core.releaseIdleWorkers()
        delay(500)
    }
}
