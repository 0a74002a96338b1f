/*
 * Captures a view model and a file so that the download-link request can be passed around as a
 * plain callback, as FileClickAction does when it hands it to runWithBaiduLimitCheck.
 */
package com.eldeza.app.ui.resolve

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

internal class FetchDownloadLinkAction(
    private val viewModel: ResolveViewModel,
    private val file: ShareFile
) : () -> Unit {
    override fun invoke() {
        viewModel.fetchDownloadLink(file)
    }
}
