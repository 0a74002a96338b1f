/*
 * Holds a composable row renderer together with one file, so that invoking it later draws that
 * file's row.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.model.ShareFile

private class FileRowContent(
    private val content: @Composable (ShareFile) -> Unit,
    private val file: ShareFile
) {
    @Composable
    operator fun invoke() {
        content(file)
    }
}
