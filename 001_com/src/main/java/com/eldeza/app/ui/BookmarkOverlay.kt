/*
 * Shows the bookmark screen as an animated overlay. Back clears showBookmarks. Resolving a
 * bookmark closes the overlay, switches to the Resolve tab and starts resolving the chosen text
 * and password.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.BookmarkScreen
import com.eldeza.app.ui.viewmodel.BookmarkViewModel
import com.eldeza.app.ui.viewmodel.ResolveViewModel

/** 书签页的浮窗。 */
internal class BookmarkOverlay(
    private val bookmarkViewModel: BookmarkViewModel,
    private val showBookmarks: MutableState<Boolean>,
    private val currentTab: MutableState<MainTab>,
    private val resolveViewModel: ResolveViewModel
) {
    /**
     * Because this is an extension on AnimatedVisibilityScope, it can only be called inside an
     * animated visibility block.
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        BookmarkScreen(
            bookmarkViewModel = bookmarkViewModel,
            onBack = { showBookmarks.value = false },
            onResolve = { text, pwd ->
                showBookmarks.value = false
                currentTab.value = MainTab.Resolve
                resolveViewModel.startResolve(text, pwd)
            }
        )
    }
}
