/*
 * Maps an index to its item's key; indexes outside items throw.
 */
package com.eldeza.app.ui.screens

/**
 * 按下标取出列表元素，再交给 [key] 计算该项的 key。
 */
private class ItemKeyLookup<T>(
    private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
