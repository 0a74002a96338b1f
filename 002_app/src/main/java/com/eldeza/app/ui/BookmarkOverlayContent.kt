/*
 * Renders the bookmark screen as overlay content. Submitting a bookmark closes the overlay,
 * switches the main tab to Resolve and starts resolving the link with its password through the
 * shared view model.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.BookmarkScreen
import com.eldeza.app.ui.viewmodel.BookmarkViewModel
import com.eldeza.app.ui.viewmodel.ResolveViewModel

internal class BookmarkOverlayContent(
    private val bookmarkViewModel: BookmarkViewModel,
    private val showBookmarks: MutableState<Boolean>,
    private val currentTab: MutableState<MainTab>,
    private val resolveViewModel: ResolveViewModel,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val onDismiss = remember(showBookmarks) { { showBookmarks.value = false } }
        // The lambda is keyed on all three captured objects, so it is rebuilt if any holder or the
        // view model instance is swapped.
        val onSubmit = remember(showBookmarks, currentTab, resolveViewModel) {
            { link: String, pwd: String ->
                showBookmarks.value = false
                currentTab.value = MainTab.Resolve
                // The password is passed through unchanged, and the resolve itself runs inside
                // ResolveViewModel.
                resolveViewModel.startResolve(link, pwd)
            }
        }
        BookmarkScreen(
            bookmarkViewModel = bookmarkViewModel,
            onDismiss = onDismiss,
            onSubmit = onSubmit,
        )
    }
}
