package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.ui.theme.animateItemIfAllowed

private class HomeShortcutItem(private val items: List<BookmarkEntity>, private val onOpen: (BookmarkEntity) -> Unit) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val bookmark = items[index]
        // The click handler receives the bookmark read above, so it opens the same entry this tile
        // shows.
        HomeShortcutTile(bookmark = bookmark, modifier = animateItemIfAllowed()) { onOpen(bookmark) }
    }
}
