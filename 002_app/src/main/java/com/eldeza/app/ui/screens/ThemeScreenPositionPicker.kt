/*
 * Passes the box size, the initial pair's two values, scale and color to PositionPicker.pick, and
 * returns its nullable result unchanged.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.ui.theme.MotionPolicy
import com.eldeza.app.util.PositionPicker

fun pickPosition(
    boxWidth: Int,
    boxHeight: Int,
    initial: Pair<Int, Int>,
    scale: Float,
    colorRgb: Int,
): PositionPicker.Position? {
    // MotionPolicy.reducedMotion is read on each call, so every pick uses its current value.
    return PositionPicker.pick(
        boxWidth,
        boxHeight,
        initial.first,
        initial.second,
        scale,
        colorRgb,
        MotionPolicy.reducedMotion,
    )
}
