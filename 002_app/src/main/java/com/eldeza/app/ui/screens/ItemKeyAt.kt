/*
 * Wraps a per-item key function so the key is looked up by list index.
 */
package com.eldeza.app.ui.screens

class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
