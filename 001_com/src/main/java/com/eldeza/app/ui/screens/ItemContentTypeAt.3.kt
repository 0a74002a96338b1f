/*
 * Maps a LazyList index to a content type by applying the stored function to the item at that
 * index.
 */
package com.eldeza.app.ui.screens

/**
 * 按索引取出条目，再用 [contentType] 算出该条目的 LazyList contentType。
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
