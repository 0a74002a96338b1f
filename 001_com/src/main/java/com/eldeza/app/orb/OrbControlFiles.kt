/*
 * Polls a directory for request files and turns each one into a callback or a relayed view
 * request, deleting each request once it is handled. An exit request is checked first, ends the
 * pass and returns true. Show and toggle requests are rewritten into a single orb-view.request
 * file, and a receive request reports a boolean. Each step is wrapped in recoverOrbIo, so an I/O
 * failure in one step does not stop the others.
 */
package com.eldeza.app.orb

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Only IOException and SecurityException become null; any other exception still propagates.
 */
internal fun <T> recoverOrbIo(action: () -> T): T? = try {
    action()
} catch (e: IOException) {
    null
} catch (e: SecurityException) {
    null
}

internal fun drainOrbControlFiles(
    directory: File,
    onReceiving: (Boolean) -> Unit,
    onExit: () -> Unit,
): Boolean {
    // Checked before every other command.
    val exit = recoverOrbIo { File(directory, "exit.request").deleteFileIfExists() }
    // A null result from a failed delete is treated as no exit request.
    if (exit == true) {
        onExit()
        return true
    }
    // If both files exist, toggle runs second, so its "card" replaces "panel" in the target.
    listOf("show.request" to "panel", "toggle.request" to "card").forEach { (file, action) ->
        recoverOrbIo { directory.relayViewRequest(file, action) }
    }
    recoverOrbIo { directory.readReceiveRequest(onReceiving) }
    return false
}

private fun File.deleteFileIfExists(): Boolean = exists().also { if (it) Files.delete(toPath()) }

private fun File.relayViewRequest(file: String, action: String) {
    val request = File(this, file)
    if (!request.exists()) return
    val target = File(this, "orb-view.request")
    // Writing the temp file first and then moving it means readers never see a half-written
    // target. When atomic moves are unsupported, a plain replace is used instead.
    val temporary = File(this, "orb-view.request.tmp")
    temporary.writeText(action)
    try {
        Files.move(
            temporary.toPath(),
            target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (e: AtomicMoveNotSupportedException) {
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
    // The request is deleted only after the relay succeeds, so a failed move leaves it in place
    // for the next drain.
    Files.delete(request.toPath())
}

private fun File.readReceiveRequest(onReceiving: (Boolean) -> Unit) {
    val request = File(this, "receive.request")
    if (request.exists()) {
        // Any content other than "true" after trimming, including an empty file, reports false.
        onReceiving(request.readText().trim() == "true")
        Files.delete(request.toPath())
    }
}
