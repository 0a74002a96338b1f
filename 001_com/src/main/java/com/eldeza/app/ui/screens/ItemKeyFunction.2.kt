/*
 * Wraps a per-item key lambda into a non-null key lookup by list index.
 */
package com.eldeza.app.ui.screens

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
