package com.eldeza.app.ui.screens

// Maps a list index to the key of the item at that position.
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within the items' bounds, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
