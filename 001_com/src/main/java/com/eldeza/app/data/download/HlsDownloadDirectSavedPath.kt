/*
 * Finishes a direct HLS download by committing its part file into the destination directory under
 * its final name and returning the saved path.
 */
package com.eldeza.app.data.download

import kotlinx.coroutines.CoroutineScope

internal class HlsDownloadDirectSavedPath(
    private val loc: DownloadSaver.DirectPartLocation,
) {
                suspend operator fun invoke(scope: CoroutineScope): String =
                        DownloadSaver.commitDirectPart(loc.partFile, loc.destDir, loc.finalName)
}
