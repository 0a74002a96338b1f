package com.eldeza.app.orb

import java.io.File

// Deletes tracked files that no reference points to; returns kept plus the number of files left in place.
internal fun removeUnreferenced(tracked: List<String>, references: List<File>, kept: Int): Int {
    var failures = kept
    tracked.forEach { path ->
        val target = File(path)
        // isSameFile throws for missing paths, so fall back to case-insensitive absolute-path
        // equality.
        val referenced = references.any { source -> runCatching { java.nio.file.Files.isSameFile(target.toPath(), source.toPath()) }.getOrDefault(target.absolutePath.equals(source.absolutePath, true)) }
        // Referenced or non-regular files stay, counted only while they still exist.
        if (!referenced && orbRegularFile(target)) java.nio.file.Files.deleteIfExists(target.toPath()) else if (target.exists()) failures++
    }
    return failures
}
