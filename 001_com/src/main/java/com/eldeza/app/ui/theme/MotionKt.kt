/*
 * Gives lazy list and grid items the animateItem() modifier only while reduced motion is off, and
 * a plain Modifier otherwise, so items then jump straight into place.
 */
@file:JvmName("MotionKt")

package com.eldeza.app.ui.theme

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Honours [MotionPolicy] for Compose `animateItem()` entrance/reorder animation. */
@Composable
fun LazyItemScope.animateItemIfAllowed(): Modifier =
        if (MotionPolicy.reducedMotion) Modifier else Modifier.animateItem()

/**
 * Grid version of the same check.
 */
@Composable
fun LazyGridItemScope.animateItemIfAllowed(): Modifier =
        if (MotionPolicy.reducedMotion) Modifier else Modifier.animateItem()
