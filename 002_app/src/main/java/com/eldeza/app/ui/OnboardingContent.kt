/*
 * Shows OnboardingScreen inside an AnimatedVisibilityScope. Finishing stores onboarding_shown as
 * true in miscPrefs and hides the screen, while exit requests go straight to the caller's
 * onExitApplication.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.AppContext
import com.eldeza.app.ui.screens.OnboardingScreen

@Composable
fun AnimatedVisibilityScope.OnboardingContent(
    onExitApplication: () -> Unit,
    showOnboarding: MutableState<Boolean>,
) {
    // Because remember has no keys, the lambda captures the showOnboarding passed on first
    // composition and keeps using it.
    val onFinish = remember {
        {
            // The preference is written before the flag is cleared.
            AppContext.miscPrefs.putBoolean("onboarding_shown", true)
            showOnboarding.value = false
        }
    }
    OnboardingScreen(
        onFinish = onFinish,
        onExitApplication = onExitApplication,
    )
}
