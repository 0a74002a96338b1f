/*
 * Adapts a per-item contentType function to an index lookup over items.
 */
package com.eldeza.app.ui.screens

internal class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
