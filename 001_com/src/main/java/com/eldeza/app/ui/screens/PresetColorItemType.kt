package com.eldeza.app.ui.screens

/**
 * 预设色卡 itemsIndexed 的 contentType 映射（恒为 null）。
 */
internal class PresetColorItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still fails fast on a bad index, and every item shares one null content type.
        items[index]
        return null
    }
}
