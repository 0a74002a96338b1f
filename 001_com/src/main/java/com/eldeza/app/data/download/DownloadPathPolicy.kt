/*
 * Cleans user-given relative paths and names for saving. sanitize rejects absolute paths and dot
 * segments, sanitizeName replaces reserved and control characters and shortens long names, and
 * isContained checks that a resolved file stays under a base directory.
 */
package com.eldeza.app.data.download

import java.io.File

object DownloadPathPolicy {
    data class SafePath(val fileName: String, val relativeDirectory: String)

    fun sanitize(relativePath: String, fallbackName: String): SafePath? {
        val normalized = relativePath.replace('\\', '/')
        if (normalized.startsWith('/')) return null
        val raw = normalized.split('/')
        /**
         * A "." or ".." segment anywhere rejects the whole path: "a/../b.mp4" gives null.
         */
        if (raw.any { sanitizeName(it).let { s -> s == "." || s == ".." } }) return null
        val parts = raw.filter { it.isNotBlank() }
        val directoryOnly = normalized.endsWith('/')
        val rawName = if (directoryOnly) "" else parts.lastOrNull().orEmpty()
        val name = sanitizeName(rawName).ifBlank { fallbackName }
        val dirs = if (directoryOnly) parts else parts.dropLast(1)
        return SafePath(name, dirs.joinToString("/") { sanitizeName(it) })
    }

    fun isContained(base: File, candidate: File): Boolean {
        val root = base.canonicalFile.path.trimEnd(File.separatorChar)
        val path = candidate.canonicalFile.path
        // The base directory itself does not count as contained.
        return path != root && path.startsWith(root + File.separator)
    }

    fun sanitizeName(name: String): String {
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim()
        // A name over 120 characters becomes a 100-character base plus an extension of up to 10
        // characters.
        if (cleaned.length <= 120) return cleaned
        val ext = cleaned.substringAfterLast('.', "").take(10)
        val base = cleaned.substringBeforeLast('.').take(100)
        return if (ext.isNotBlank() && ext != cleaned) "$base.$ext" else cleaned.take(120)
    }
}
