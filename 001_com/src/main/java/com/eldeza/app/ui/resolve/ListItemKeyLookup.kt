/*
 * Maps a list index to its item's key; the index must lie within items.
 */
package com.eldeza.app.ui.resolve

private class ListItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
