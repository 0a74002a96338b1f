/*
 * Builds the enter and exit transitions for tab and page switches. Each call reads
 * MotionPolicy.reducedMotion, so any transition built while reduced motion is on has zero-length
 * timings.
 */
package com.eldeza.app.ui.theme

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

/** Shared tab/page transitions. Transitions honour the resolved reduce-motion preference. */
object Motion {
    /**
     * For example, duration(220) gives 220 normally and 0 under reduced motion.
     */
    fun duration(baseMs: Int): Int = if (MotionPolicy.reducedMotion) 0 else baseMs

    /**
     * The two fades run together, and the exit fade is shorter by default.
     */
    fun fade(baseInMs: Int = 200, baseOutMs: Int = 140): ContentTransform =
            fadeIn(tween(duration(baseInMs))) togetherWith fadeOut(tween(duration(baseOutMs)))

    /**
     * Direction-aware in-tab transition: forward content slides left, backward right.
     */
    fun tabSwitch(forward: Boolean): ContentTransform {
        // Drops the slide, and the fade of duration(80) also comes out at 0 ms here.
        if (MotionPolicy.reducedMotion) {
            return fadeIn(tween(duration(80))) togetherWith fadeOut(tween(0))
        }
        // Slides move a quarter of the width. Forward content enters from +width/4 and leaves to
        // -width/4, so a 400 px page enters at 100 px; backward flips the signs.
        return if (forward) {
            (fadeIn(tween(duration(220))) + slideInHorizontally(tween(duration(220))) { it / 4 }) togetherWith
                (fadeOut(tween(duration(160))) + slideOutHorizontally(tween(duration(160))) { -it / 4 })
        } else {
            (fadeIn(tween(duration(220))) + slideInHorizontally(tween(duration(220))) { -it / 4 }) togetherWith
                (fadeOut(tween(duration(160))) + slideOutHorizontally(tween(duration(160))) { it / 4 })
        }
    }
}
