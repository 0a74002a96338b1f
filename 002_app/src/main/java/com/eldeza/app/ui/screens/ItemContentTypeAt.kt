/*
 * Wraps a per-item content-type function so callers can look it up by list index instead of by
 * item.
 */
package com.eldeza.app.ui.screens

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
