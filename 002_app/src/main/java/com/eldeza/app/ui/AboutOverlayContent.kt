/*
 * Shows the About screen in an animated overlay. Dismissing it clears the shared showAbout flag,
 * and a second action resets onboarding and reopens it.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.AppContext
import com.eldeza.app.ui.screens.AboutScreen

internal class AboutOverlayContent(
    private val showAbout: MutableState<Boolean>,
    private val showOnboarding: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The lambda is remembered per showAbout state object, so its identity stays the same
        // across recompositions.
        val onDismiss = remember(showAbout) { { showAbout.value = false } }
        // Clears the stored onboarding_shown flag first, then hides About and shows onboarding by
        // flipping both shared states.
        val onShowOnboardingAgain = remember(showAbout) {
            {
                AppContext.miscPrefs.putBoolean("onboarding_shown", false)
                showAbout.value = false
                showOnboarding.value = true
            }
        }
        AboutScreen(
            onDismiss,
            onShowOnboardingAgain,
        )
    }
}
