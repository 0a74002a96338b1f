/*
 * Binds a view model and one file into a no-argument callback that calls requestSave for that
 * file, and saveFileAction exposes it only as a function type.
 */
package com.eldeza.app.ui.resolve

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

private class RequestSaveAction(
    private val viewModel: ResolveViewModel,
    private val file: ShareFile
) : () -> Unit {
    override fun invoke() {
        viewModel.requestSave(file)
    }
}

internal fun saveFileAction(viewModel: ResolveViewModel, file: ShareFile): () -> Unit = RequestSaveAction(viewModel, file)
