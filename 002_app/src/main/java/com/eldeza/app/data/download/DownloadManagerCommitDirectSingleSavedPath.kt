/*
 * Wraps one suspending commit of a part file into destDir under finalName, delegating to
 * DownloadSaver.commitDirectPart.
 */
package com.eldeza.app.data.download

import java.io.File

private class DownloadManagerCommitDirectSingleSavedPath(
    private val part: File,
    private val destDir: File,
    private val finalName: String
) {
    /**
     * Returns the saver's path string unchanged; any exception propagates.
     */
    suspend operator fun invoke(): String {
        return com.eldeza.app.data.download.DownloadSaver.commitDirectPart(part, destDir, finalName)
    }
}
