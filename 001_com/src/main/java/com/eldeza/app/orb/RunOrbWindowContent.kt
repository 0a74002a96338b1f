/*
 * Supplies the orb window's content: a light Material color scheme using Ink for primary and
 * on-surface, wrapped around the themed Surface content.
 */
package com.eldeza.app.orb

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.FrameWindowScope

/**
 * The lambda is a FrameWindowScope extension, so `this` is the window handed down to
 * RunOrbThemeContent.
 */
@Composable
internal fun RunOrbWindowContent(
    core: OrbCore,
    expanded: MutableState<Boolean>,
    quit: () -> Unit,
): @Composable FrameWindowScope.() -> Unit =
    {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = Ink,
                onPrimary = Color.White,
                background = Color(0xFFF7F9F5),
                surface = Color.White,
                onSurface = Ink,
            ),
            content = RunOrbThemeContent(this, core, expanded, quit),
        )
    }
