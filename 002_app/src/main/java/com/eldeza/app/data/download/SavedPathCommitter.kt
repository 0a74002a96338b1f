/*
 * Commits the part file into destDir under loc.finalName and returns the string that
 * DownloadSaver.commitDirectPart produces.
 */
package com.eldeza.app.data.download

import java.io.File

internal class SavedPathCommitter(
    private val destDir: File,
    private val loc: DownloadSaver.DirectPartLocation,
    private val part: File,
) {
    suspend operator fun invoke(): String {
            val commitDir = destDir
            return DownloadSaver.commitDirectPart(
                part = part,
                destDir = commitDir,
                desiredName = loc.finalName,
            )
        }
}
