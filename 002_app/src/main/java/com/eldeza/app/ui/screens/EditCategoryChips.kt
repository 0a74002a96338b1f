/*
 * Renders a filter chip per category in a flow row; tapping one stores its name in the shared
 * selection state.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FlowRowScope.EditCategoryChips(
    categories: List<String>,
    selectedCategory: MutableState<String>,
) {
    for (cat in categories) {
        val selected = selectedCategory.value == cat
        // Keyed on cat, so each chip reuses one click lambda across recompositions.
        val onClick = remember(cat) { { selectedCategory.value = cat } }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(cat) },
        )
    }
}
