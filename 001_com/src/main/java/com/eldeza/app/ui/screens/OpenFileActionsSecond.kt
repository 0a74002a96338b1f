/*
 * Behaves like OpenFileActions: invoking it passes the captured file to the view model's
 * openActions.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

private class OpenFileActionsSecond(private val viewModel: QuarkCloudViewModel, private val file: ShareFile) : () -> Unit {
    override fun invoke() = viewModel.openActions(file)
}
