package com.eldeza.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.data.prefs.SettingsRepository

/**
 * Resolved motion preference: [softwareRendering] plus a process-wide "reduce animations"
 * toggle chosen by the user. Animations stay on by default; reduced motion makes the [Motion]
 * transitions instant and disables the per-item `animateItem()` animation.
 */
object MotionPolicy {
    /** Set by [install]. */
    @Volatile
    var softwareRendering = false
        /**
         * Plain volatile field, not Compose state; a change alone triggers no recomposition.
         */
        private set

    /**
     * Compose state, so composables reading reducedMotion recompose when the user toggles it.
     */
    private var userReducedMotionState by mutableStateOf(false)
    val userReducedMotion: Boolean get() = userReducedMotionState

    /** Reduced motion = software rendering OR the user's preference. */
    val reducedMotion: Boolean get() = softwareRendering || userReducedMotion

    /**
     * Records [softwareRendering] and seeds the user's persisted "Reduce animations" preference
     * from [SettingsRepository], falling back to false when it can't be read.
     */
    fun install(softwareRendering: Boolean) {
        this.softwareRendering = softwareRendering
        // Any read failure, including constructing the repository, leaves animations on.
        userReducedMotionState = runCatching { SettingsRepository().reduceMotion }.getOrDefault(false)
    }

    /** Apply + persist the "Reduce animations" toggle; persistence failures are ignored. */
    fun updateUserReducedMotion(value: Boolean) {
        userReducedMotionState = value
        // Set in memory first, so the UI follows even if saving fails.
        runCatching { SettingsRepository().setReduceMotion(value) }
    }
}
