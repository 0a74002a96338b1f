package com.eldeza.app.ui.screens

// Maps a list index to the content type of the item at that position.
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike the key, a null content type is allowed; index must be in bounds.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
