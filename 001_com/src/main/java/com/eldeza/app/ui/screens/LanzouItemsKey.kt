package com.eldeza.app.ui.screens

/** Key supplier: maps a list index to the key of the item at that position. */
class LanzouItemsKey<T : Any>(
    private val keyFn: (T) -> Any,
    private val itemsList: List<T>,
) : (Int) -> Any {
    /**
     * keyFn must give each item a distinct key. An index outside itemsList throws.
     */
    override fun invoke(index: Int): Any = keyFn(itemsList[index])
}
