/*
 * Draws the custom color button in the color list and marks it selected only for a non-preset
 * color in mode 2. Clicking it switches the theme to mode 2 and opens the picker through the
 * shared state.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.theme.ThemeController

/**
 * 自定义颜色色卡（LazyItemScope 扩展）。
 */
internal class CustomColorOptionItems(
    private val effectiveColorMode: Int,
    private val showColorPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // 仅当处于自定义模式且当前颜色不属于任何预设色时，自定义按钮才显示为选中
        val isCustomColor = effectiveColorMode == 2 &&
            !presetColors.map { it.second }.contains(ThemeController.seedColor)
        val seedColor = ThemeController.seedColor
        // remember with no keys keeps one lambda across recompositions, so that lambda keeps the
        // showColorPicker state from the first composition.
        CustomColorButton(isCustomColor, seedColor, remember { { openCustomColorPicker(showColorPicker) } })
    }

    /**
     * 自定义颜色按钮的点击回调：切换到自定义模式并打开取色器。
     */
    private fun openCustomColorPicker(state: MutableState<Boolean>) {
        // If the seed is still a preset color, the button stays unselected after this call.
        ThemeController.updateColorMode(2)
        state.value = true
    }
}
