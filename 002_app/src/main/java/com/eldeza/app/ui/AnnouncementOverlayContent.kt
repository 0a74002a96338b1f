/*
 * Renders the announcement screen as overlay content. It reads the detail id from shared state,
 * and closing it clears the shared visibility flag.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.screens.AnnouncementScreen
import com.eldeza.app.ui.viewmodel.AnnouncementViewModel

internal class AnnouncementOverlayContent(
    private val announcementViewModel: AnnouncementViewModel,
    private val showAnnouncements: MutableState<Boolean>,
    private val announcementDetailId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Remembering the lambda keyed on the state holder keeps one dismiss lambda across
        // recompositions while the same holder is passed in.
        val onDismiss = remember(showAnnouncements) { { showAnnouncements.value = false } }
        AnnouncementScreen(
            viewModel = announcementViewModel,
            onDismiss = onDismiss,
            announcementId = announcementDetailId.value,
        )
    }
}
