/*
 * Installs the engine from the archive at the given path, returning any thrown exception as a
 * failed Result.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.gopeed.GopeedEngine
import java.io.File

internal suspend fun installKernelArchive(path: String): Result<File> = runCatching {
    GopeedEngine.installFromArchive(File(path))
}
