package com.eldeza.app.ui.screens

/**
 * 按索引取出条目，再用 [key] 算出该条目的 LazyList key。
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
