package com.eldeza.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Drops the cached credentials on every change and reloads the root folder when signalled.
internal class CredsChangeCollector(private val model: LanzouCloudViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Cleared first, so loadRoot never sees the credentials from before the change.
        model.cachedCreds = null
        if (value) model.loadRoot()
    }
}
