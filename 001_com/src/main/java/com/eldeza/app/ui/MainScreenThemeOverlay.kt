/*
 * As an extension on AnimatedVisibilityScope, this can only be called inside an AnimatedVisibility
 * content block; going back clears showTheme.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.screens.ThemeScreen

/**
 * 主界面中的主题设置覆盖层；返回时隐藏该页面
 */
@Composable
fun AnimatedVisibilityScope.MainScreenThemeOverlay(
    showTheme: MutableState<Boolean>
) {
    ThemeScreen(
        onBack = {
            showTheme.value = false
        }
    )
}
