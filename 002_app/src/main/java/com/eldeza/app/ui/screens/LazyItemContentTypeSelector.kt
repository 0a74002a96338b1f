/*
 * Maps a list index to the content type of the item at that index.
 */
package com.eldeza.app.ui.screens

class LazyItemContentTypeSelector(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
