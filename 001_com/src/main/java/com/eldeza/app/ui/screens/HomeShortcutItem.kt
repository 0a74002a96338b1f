/*
 * Shows the bookmark at index of items as a shortcut tile with the modifier from
 * animateItemIfAllowed, and passes that bookmark to onOpen when the tile is clicked.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.eldeza.app.data.db.BookmarkEntity
import com.eldeza.app.ui.theme.animateItemIfAllowed

@Composable
internal fun LazyItemScope.HomeShortcutItem(items: List<BookmarkEntity>, onOpen: (BookmarkEntity) -> Unit, index: Int) {
    run {
        // The index must lie within items.
        val bookmark = items[index]
        HomeShortcutTile(bookmark = bookmark, modifier = animateItemIfAllowed()) { onOpen(bookmark) }
    }
}
