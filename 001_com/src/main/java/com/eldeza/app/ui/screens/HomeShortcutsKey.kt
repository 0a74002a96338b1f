/*
 * Turns a list index into the key of the bookmark at that position in items.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.db.BookmarkEntity

private class HomeShortcutsKey(private val key: (BookmarkEntity) -> Any, private val items: List<BookmarkEntity>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
