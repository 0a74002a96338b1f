/*
 * Wraps a back callback so a lazy list item can render BackToParentItem with it.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class BackToParentLazyItem(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        BackToParentItem(onBack)
    }
}
