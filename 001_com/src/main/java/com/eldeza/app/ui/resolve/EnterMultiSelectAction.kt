/*
 * Binds a view model and one file into a no-argument callback that calls enterMultiSelect with
 * that file, and selectFileAction returns it typed only as a function.
 */
package com.eldeza.app.ui.resolve

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

private class EnterMultiSelectAction(
    private val viewModel: ResolveViewModel,
    private val file: ShareFile
) : () -> Unit {
    override fun invoke() {
        viewModel.enterMultiSelect(file)
    }
}

internal fun selectFileAction(viewModel: ResolveViewModel, file: ShareFile): () -> Unit = EnterMultiSelectAction(viewModel, file)
