/*
 * Wraps a per-item content-type lambda so a fixed list can be queried by index.
 */
package com.eldeza.app.ui.screens

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
