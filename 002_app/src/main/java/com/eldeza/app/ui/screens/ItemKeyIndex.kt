/*
 * Turns a per-item key function into an index lookup over the given list.
 */
package com.eldeza.app.ui.screens

class ItemKeyIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
