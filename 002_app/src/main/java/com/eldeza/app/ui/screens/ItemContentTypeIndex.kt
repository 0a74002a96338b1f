/*
 * Turns a per-item content-type function into an index lookup over the given list.
 */
package com.eldeza.app.ui.screens

class ItemContentTypeIndex(private val ct: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = ct(items[index])
}
