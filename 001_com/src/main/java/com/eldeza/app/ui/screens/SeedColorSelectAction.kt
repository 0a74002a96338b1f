/*
 * Click handler that passes its fixed color to ThemeController.updateSeedColor each time it is
 * invoked.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.ui.theme.ThemeController

/**
 * 预设色卡点击：更新 seedColor。
 */
internal class SeedColorSelectAction(
    private val color: Long,
) : () -> Unit {
    override fun invoke() {
        ThemeController.updateSeedColor(color)
    }
}
