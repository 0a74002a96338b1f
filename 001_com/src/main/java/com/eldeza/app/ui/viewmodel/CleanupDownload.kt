/*
 * Removes a download link's temporary directory through the repository, but only when the link
 * carries a directory id and the credential isn't blank.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.network.model.DownloadLink
import com.eldeza.app.data.repository.ShareResolveRepository

internal suspend fun cleanupDownloadTemp(link: DownloadLink, cleanupCredential: String, cleanupRepo: ShareResolveRepository) {
    val cleanupDir = link.cleanupDirFid
    if (cleanupDir != null && cleanupCredential.isNotBlank()) {
            cleanupRepo.cleanupTempDir(cleanupDir, cleanupCredential)
    }
}
