/*
 * Adapts a two-argument key function to an index lookup by passing the index and its list entry.
 */
package com.eldeza.app.ui.screens

/**
 * 预设色卡 itemsIndexed 的 key 映射。
 */
internal class PresetColorItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
