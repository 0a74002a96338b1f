/*
 * For each login state it receives, drops the view model's cached credentials and reloads the root
 * only when the state is true.
 */
package com.eldeza.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class LoginStateCollector(private val viewModel: LanzouCloudViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.cachedCreds = null
        if (value) viewModel.loadRoot()
    }
}
