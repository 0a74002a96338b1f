/*
 * Maps a list index to a key by applying key to that item.
 */
package com.eldeza.app.ui.screens

internal class GuangYaMoveSheetItemKey(
    internal val key: (Any?) -> Any,
    internal val items: List<Any?>
) : (Int) -> Any {
        override fun invoke(idx: Int): Any = key.invoke(items.get(idx))
}
