/*
 * Lets the user pick a download folder, then hands it to the view model and closes the dialog.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.util.DesktopActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class BatchDownloadAction(
    private val viewModel: QuarkCloudViewModel,
    private val onDismiss: () -> Unit,
) {
    suspend operator fun invoke() {
        // Runs the directory picker on the IO dispatcher; a null or blank result skips both the
        // download and the dismissal.
        val dir = withContext(Dispatchers.IO) { DesktopActions.pickDirectory() }
        if (!dir.isNullOrBlank()) {
            viewModel.downloadSelected(dir)
            onDismiss()
        }
    }
}
