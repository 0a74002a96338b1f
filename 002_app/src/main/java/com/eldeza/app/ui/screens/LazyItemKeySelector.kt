/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.eldeza.app.ui.screens

class LazyItemKeySelector(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
