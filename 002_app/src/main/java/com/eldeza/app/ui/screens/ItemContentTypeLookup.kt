/*
 * Maps an index to its item's content type; indexes outside items throw.
 */
package com.eldeza.app.ui.screens

/** 按下标取出列表元素，再交给 [contentType] 计算该项的内容类型。 */
private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
