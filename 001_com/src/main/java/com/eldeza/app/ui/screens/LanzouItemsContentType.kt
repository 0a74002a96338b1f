package com.eldeza.app.ui.screens

/** Content-type supplier: maps a list index to the content type of the item at that position. */
class LanzouItemsContentType<T : Any>(
    private val contentTypeFn: (T) -> Any?,
    private val itemsList: List<T>,
) : (Int) -> Any? {
    /**
     * A null result is allowed. An index outside itemsList throws.
     */
    override fun invoke(index: Int): Any? = contentTypeFn(itemsList[index])
}
