/*
 * Lists temporary files under a data directory, namely request files in "requests" and
 * "media-merge.json" in "extractor/diagnostics", and deletes them only if unchanged. inspect
 * records each file's size, modification time and file key; delete re-reads those and compares
 * them before removing anything. Paths with a symbolic link, or on Windows a reparse point, at any
 * level are skipped.
 */
package com.eldeza.app.orb

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import org.json.JSONObject

internal object OrbStorage {
    data class Entry(val path: Path, val bytes: Long, val modified: Long, val key: Any?)
    /**
     * Accepts a UUID-style hex name with an optional numeric suffix, e.g. "...-2.json" or
     * "....cancel".
     */
    private val requestName = Regex(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
            "[0-9a-fA-F]{12}(?:-[0-9]+)?\\.(?:json|cancel)"
    )

    private fun Path.hasSafeAncestors(): Boolean {
        /**
         * Checks every level from the file up to the root, so a link anywhere in the chain rejects
         * the path.
         */
        var current: Path? = toAbsolutePath().normalize()
        while (current != null) {
            if (Files.isSymbolicLink(current)) return false
            if (Platform.isWindows()) {
                val attributes = Kernel32.INSTANCE.GetFileAttributes(current.toString())
                // -1: attributes could not be read; 0x400: reparse point.
                if (attributes == -1 ||
                    (attributes and 0x400) != 0) return false
            }
            current = current.parent
        }
        return true
    }

    /**
     * Any exception, such as a file vanishing mid-read, gives null.
     */
    private fun entry(path: Path): Entry? = runCatching {
        if (!path.hasSafeAncestors()) return@runCatching null
        val attributes = Files.readAttributes(
            path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS
        )
        if (!attributes.isRegularFile || attributes.isSymbolicLink || attributes.isOther)
            null else Entry(path, attributes.size(), attributes.lastModifiedTime().toMillis(), attributes.fileKey())
    }.getOrNull()

    fun inspect(data: File): List<Entry> {
        val root = data.toPath().toAbsolutePath().normalize()
        val result = mutableListOf<Entry>()
        listOf("requests", "extractor/diagnostics").forEach { directory ->
            val path = root.resolve(directory)
            // NOFOLLOW_LINKS stops a symlinked directory from being listed.
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return@forEach
            if (!path.hasSafeAncestors()) return@forEach
            Files.newDirectoryStream(path).use { stream ->
                stream.forEach { child ->
                    val name = child.fileName.toString()
                    val wanted = if (directory == "requests") requestName.matches(name)
                        else name == "media-merge.json"
                    // Files rejected by entry are skipped silently.
                    if (wanted) entry(child)?.let(result::add)
                }
            }
        }
        return result
    }

    fun delete(expected: Entry): Boolean {
        val current = entry(expected.path) ?: return false
        // If the file changed after inspect, it is left in place and false is returned.
        if (current.bytes != expected.bytes || current.modified != expected.modified ||
            current.key != expected.key) return false
        // False if the file is already gone or deletion throws.
        return runCatching { Files.deleteIfExists(expected.path) }.getOrDefault(false)
    }

    /**
     * busy is always false here.
     */
    fun snapshot(entries: List<Entry>) = JSONObject()
        .put("temporaryBytes", entries.sumOf(Entry::bytes))
        .put("temporaryFiles", entries.size)
        .put("busy", false)
}
