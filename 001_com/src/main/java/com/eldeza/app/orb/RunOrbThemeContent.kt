/*
 * Wraps the orb window's content in a rounded, elevated Surface with a light fill and a thin
 * border. It passes window, core, expanded state and quit through unchanged to
 * RunOrbSurfaceContent.
 */
package com.eldeza.app.orb

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

/**
 * Returns a composable lambda rather than drawing directly, so the caller can hand it to a content
 * parameter. The Surface fills its space minus an 8dp inset on every side.
 */
@Composable
internal fun RunOrbThemeContent(
    window: FrameWindowScope,
    core: OrbCore,
    expanded: MutableState<Boolean>,
    quit: () -> Unit,
): @Composable () -> Unit =
    {
        Surface(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color(0xFFF7F9F5),
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, Color(0xFFE0E7DF)),
            content = RunOrbSurfaceContent(window, core, expanded, quit),
        )
    }
