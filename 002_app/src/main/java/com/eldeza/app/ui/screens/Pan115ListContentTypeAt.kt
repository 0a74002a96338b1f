package com.eldeza.app.ui.screens

/** Maps an index in [items] to the content type of the item at that position. */
class Pan115ListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same indexing rule as the key mapping, but null is allowed here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
