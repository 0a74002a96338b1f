/*
 * Draws one preset swatch by index. It casts the list entry to a name and color pair and decides
 * selection from the color mode.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.eldeza.app.ui.theme.ThemeController

/**
 * 预设色卡 item 内容槽位（第 4 参 content）。
 */
internal class PresetColorItemContent(
    private val items: List<Any?>,
    private val effectiveColorMode: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as Pair<*, *>
        val name = item.first as String
        val color = (item.second as Number).toLong()
        // Outside mode 2, only the fixed default color counts as selected. In mode 2, the swatch
        // equal to ThemeController.seedColor is selected.
        val isSelected = (effectiveColorMode != 2 && color == 0xFF415F91) ||
            (effectiveColorMode == 2 && ThemeController.seedColor == color)
        ColorSelectionItem(color, name, isSelected, remember(color) { SeedColorSelectAction(color) })
    }
}
