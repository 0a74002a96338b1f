/*
 * Draws one filter chip per category inside a flow row; all chips read and write one shared string
 * state, so tapping a chip moves the selection to it.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// One filter chip per category; tapping a chip makes it the selected category.
@Composable
internal fun FlowRowScope.CategoryChipRow(
    categories: List<String>,
    selectedCategory: MutableState<String>
) {
    // The state is compared by value, so repeated category names all show as selected together,
    // and a state that matches no listed category leaves every chip unselected.
    categories.forEach { category ->
        val selected = selectedCategory.value == category
        FilterChip(
            selected = selected,
            onClick = { selectCategory(category, selectedCategory) },
            label = { Text(category) }
        )
    }
}

private fun selectCategory(category: String, state: MutableState<String>) {
    state.value = category
}
