/*
 * Holds the theme choices as Compose state backed by SettingsRepository and turns them into a
 * Material3 ColorScheme. Each update method writes the state first and then the setting, so
 * composables reading darkMode, colorMode or seedColor recompose at once, and the value is loaded
 * again at the next start. colorScheme picks the light or dark base scheme; in custom mode it
 * replaces only the primary family with colors mixed from the seed, and AppTheme feeds the result
 * to MaterialTheme.
 */
package com.eldeza.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.util.WindowsTitleBar

/**
 * 主题设置：深色模式、颜色模式与自定义主色。值是 Compose 状态（改了立即生效），同时存进设置（重启后保留）。
 */
object ThemeController {
    /**
     * The settings are read once, when the object initialises, to seed the three states below.
     */
    private val settings = SettingsRepository()

    /** 0 跟随系统，1 浅色，2 深色。 */
    var darkMode: Int by mutableStateOf(settings.themeDarkMode)
        /**
         * The private setter forces every write through the update methods, which keeps the state
         * and the stored setting in step.
         */
        private set

    /** 2 = 自定义颜色（[seedColor]），其它为默认蓝色。 */
    var colorMode: Int by mutableStateOf(settings.themeColorMode)
        private set

    /**
     * Read as a packed ARGB value by Color(seedColor) in colorScheme.
     */
    var seedColor: Long by mutableStateOf(settings.themeSeedColor)
        private set

    fun updateDarkMode(value: Int) {
        darkMode = value
        // The value is not range-checked; in isDark, any Int other than 1 or 2 behaves like
        // follow-system.
        settings.themeDarkMode = value
    }

    fun updateColorMode(value: Int) {
        colorMode = value
        settings.themeColorMode = value
    }

    fun updateSeedColor(value: Long) {
        seedColor = value
        settings.themeSeedColor = value
    }

    /** 当前是否用深色。 */
    fun isDark(): Boolean = when (darkMode) {
        1 -> false
        2 -> true
        else -> WindowsTitleBar.systemIsDarkMode()
    }

    /** 当前的配色：默认蓝色取 Color.kt 的两套配色；自定义颜色时主色系换成由 [seedColor] 推出的颜色。 */
    fun colorScheme(dark: Boolean = isDark()): ColorScheme {
        val base = if (dark) DarkScheme else LightScheme
        // Any colorMode other than 2 returns the base scheme unchanged; even in custom mode, the
        // secondary, tertiary and surface colors always come from the base.
        if (colorMode != 2) return base
        val seed = Color(seedColor)
        // In dark mode the seed is mixed 35% toward white to lighten it; in light mode the seed is
        // used as is.
        val primary = if (dark) lerp(seed, Color.White, 0.35f) else seed
        // The container is mixed 55% toward black in dark mode and 75% toward white in light mode,
        // so it sits far from the primary color.
        val container = if (dark) lerp(seed, Color.Black, 0.55f) else lerp(seed, Color.White, 0.75f)
        return base.copy(
            primary = primary,
            onPrimary = readableSeedForeground(primary),
            primaryContainer = container,
            onPrimaryContainer = readableSeedForeground(container),
            inversePrimary = if (dark) seed else lerp(seed, Color.White, 0.35f),
            surfaceTint = primary,
        )
    }

    /**
     * Built once from the *Light color values, with every role set explicitly.
     */
    private val LightScheme = lightColorScheme(
        primary = primaryLight, onPrimary = onPrimaryLight, primaryContainer = primaryContainerLight,
        onPrimaryContainer = onPrimaryContainerLight, secondary = secondaryLight, onSecondary = onSecondaryLight,
        secondaryContainer = secondaryContainerLight, onSecondaryContainer = onSecondaryContainerLight,
        tertiary = tertiaryLight, onTertiary = onTertiaryLight, tertiaryContainer = tertiaryContainerLight,
        onTertiaryContainer = onTertiaryContainerLight, error = errorLight, onError = onErrorLight,
        errorContainer = errorContainerLight, onErrorContainer = onErrorContainerLight, background = backgroundLight,
        onBackground = onBackgroundLight, surface = surfaceLight, onSurface = onSurfaceLight,
        surfaceVariant = surfaceVariantLight, onSurfaceVariant = onSurfaceVariantLight, outline = outlineLight,
        outlineVariant = outlineVariantLight, scrim = scrimLight, inverseSurface = inverseSurfaceLight,
        inverseOnSurface = inverseOnSurfaceLight, inversePrimary = inversePrimaryLight, surfaceDim = surfaceDimLight,
        surfaceBright = surfaceBrightLight, surfaceContainerLowest = surfaceContainerLowestLight,
        surfaceContainerLow = surfaceContainerLowLight, surfaceContainer = surfaceContainerLight,
        surfaceContainerHigh = surfaceContainerHighLight, surfaceContainerHighest = surfaceContainerHighestLight,
    )

    private val DarkScheme = darkColorScheme(
        primary = primaryDark, onPrimary = onPrimaryDark, primaryContainer = primaryContainerDark,
        onPrimaryContainer = onPrimaryContainerDark, secondary = secondaryDark, onSecondary = onSecondaryDark,
        secondaryContainer = secondaryContainerDark, onSecondaryContainer = onSecondaryContainerDark,
        tertiary = tertiaryDark, onTertiary = onTertiaryDark, tertiaryContainer = tertiaryContainerDark,
        onTertiaryContainer = onTertiaryContainerDark, error = errorDark, onError = onErrorDark,
        errorContainer = errorContainerDark, onErrorContainer = onErrorContainerDark, background = backgroundDark,
        onBackground = onBackgroundDark, surface = surfaceDark, onSurface = onSurfaceDark,
        surfaceVariant = surfaceVariantDark, onSurfaceVariant = onSurfaceVariantDark, outline = outlineDark,
        outlineVariant = outlineVariantDark, scrim = scrimDark, inverseSurface = inverseSurfaceDark,
        inverseOnSurface = inverseOnSurfaceDark, inversePrimary = inversePrimaryDark, surfaceDim = surfaceDimDark,
        surfaceBright = surfaceBrightDark, surfaceContainerLowest = surfaceContainerLowestDark,
        surfaceContainerLow = surfaceContainerLowDark, surfaceContainer = surfaceContainerDark,
        surfaceContainerHigh = surfaceContainerHighDark, surfaceContainerHighest = surfaceContainerHighestDark,
    )
}

/** 程序的主题：按 [ThemeController] 的设置给出 MaterialTheme，设置一改即重绘。 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // ThemeController.colorScheme() reads the Compose states, so a change made through an update
    // method recomposes everything under this theme.
    MaterialTheme(colorScheme = ThemeController.colorScheme(), content = content)
}
