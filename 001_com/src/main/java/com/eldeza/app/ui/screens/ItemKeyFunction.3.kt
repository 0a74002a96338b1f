/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.eldeza.app.ui.screens

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
