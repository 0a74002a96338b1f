/*
 * Pairs a queued event with a transition state that starts at false.
 */
package com.eldeza.app.ui

import androidx.compose.animation.core.MutableTransitionState

private class ToastItem(val event: SnackbarEventQueue.Event) {
    val transition = MutableTransitionState(false)
}
