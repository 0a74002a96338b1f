package com.eldeza.app.ui.screens

/** Maps an index in [items] to the key of the item at that position. */
class Pan115ListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
