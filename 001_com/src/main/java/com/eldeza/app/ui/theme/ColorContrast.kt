package com.eldeza.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Pick black/white by WCAG contrast for arbitrary seed colours. */
fun readableSeedForeground(background: Color): Color {
    val bgLum = background.luminance()
    // Ties go to black; the two contrast ratios cross near luminance 0.179.
    val k = 0.05f
    val whiteContrast = (k + 1f) / (bgLum + k)
    val blackContrast = (bgLum + k) / k
    return if (blackContrast >= whiteContrast) Color.Black else Color.White
}
