package com.eldeza.app.orb

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Publishes the complete UI state as one replaceable file.
 *
 * The state is written to a temporary file and then moved over the destination.
 * Content identical to the last published state is not written again.
 */
internal class OrbSnapshotPublisher(private val destination: File) {
    /**
     * Last state written successfully. It stays null until then, so the first publish always
     * writes.
     */
    private var published: String? = null

    fun publish(state: String): Boolean {
        if (state == published) return true
        // Kept beside the destination so the move stays on one file system.
        val temporary = File(destination.parentFile, "${destination.name}.tmp")
        return try {
            destination.parentFile.mkdirs()
            temporary.writeText(state, Charsets.UTF_8)
            try {
                Files.move(
                    temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Falls back to a plain replace where atomic moves are unsupported.
                Files.move(
                    temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            // Recorded only after the move succeeds, so a failed publish is retried when the same
            // state arrives again.
            published = state
            true
        } catch (_: IOException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
