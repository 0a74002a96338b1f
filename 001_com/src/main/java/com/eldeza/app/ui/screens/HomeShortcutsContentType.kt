/*
 * Turns a list index into the content type of the bookmark at that position in items.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.db.BookmarkEntity

private class HomeShortcutsContentType(private val contentType: (BookmarkEntity) -> Any?, private val items: List<BookmarkEntity>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
