package com.eldeza.app.ui

import androidx.compose.runtime.MutableState

import com.eldeza.app.AppContext

internal class MainScreenOnboardingCheck {
    /**
     * Reads the flag afresh and overwrites any earlier state on each call.
     */
    operator fun invoke(showOnboardingState: MutableState<Boolean>) {
        // Show onboarding until the flag has been set; a missing flag reads as false.
        showOnboardingState.value = !AppContext.miscPrefs.getBoolean("onboarding_shown", false)
    }
}
