/*
 * Maps a list index to a content type by applying type to that item.
 */
package com.eldeza.app.ui.screens

internal class GuangYaMoveSheetItemContentType(
    internal val type: (Any?) -> Any?,
    internal val items: List<Any?>
) : (Int) -> Any? {
        override fun invoke(idx: Int): Any? = type.invoke(items.get(idx))
}
