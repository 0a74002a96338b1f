/*
 * Adapts a plain composable footer so it can be invoked inside a lazy item scope.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class FooterItem(
    private val footer: @Composable () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        footer()
    }
}
